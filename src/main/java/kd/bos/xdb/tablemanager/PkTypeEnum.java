/*
 * Column type text for the FID column: BIGINT for long keys, VARCHAR(36) for strings.
 */
package kd.bos.xdb.tablemanager;

/**
 * 主键临时表FID列的类型（KSQL类型文本）
 */
public enum PkTypeEnum {
	LONG("BIGINT"), STRING("VARCHAR(36)");

	private final String value;

	PkTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
