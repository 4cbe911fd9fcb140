/*
 * Turns a table name in any of its forms into an original name plus an optional suffix, and builds
 * every physical name back from those two parts. Parsing lower-cases and unquotes the input. It
 * splits at the last '$' only when what follows is a decimal index or one of the fixed suffixes.
 * It maps an "xdb_" alias back to its original name when AliasManager knows it. Building goes the
 * other way: getAliasName fetches the alias once and caches it, and each get...Table method
 * appends '$' and a suffix to it. Instances never change apart from that cached alias.
 */
package kd.bos.xdb.tablemanager;

/**
 * 分表物理表名的命名规则(唯一知道它的地方)。物理表名为 "&lt;原表名或别名&gt;$&lt;后缀&gt;"：
 * 分表后缀为十进制分片序号；原型表、原始快照表、索引表、索引临时表、映射表使用下面的固定后缀
 * (不以数字开头，不会被当作分片序号)。原表名超过22个字符时用AliasManager的别名。名称一律小写。
 */
public final class TableName {

	private static final char SEP = '$';
	private static final String PROTOTYPE = "proto";
	private static final String ORIGINALSNAP = "orisnap";
	private static final String PK = "pk";
	private static final String PKTEMP = "pktmp";
	private static final String MAP = "map";

	private final String originalName;
	/** null：原表 */
	private final String suffix;
	/**
	 * Filled lazily by getAliasName; volatile so a value written by one thread is seen by others,
	 * and a race only costs a second lookup.
	 */
	private volatile String aliasName;

	private TableName(String originalName, String suffix) {
		this.originalName = originalName;
		this.suffix = suffix;
	}

	/**
	 * 解析原表名、别名或物理表名(任意大小写，可带引号)
	 */
	public static TableName of(String name) {
		// A leading backtick or double quote makes both the first and the last character drop,
		// e.g. `T_Sal$3` becomes t_sal$3.
		String s = name.trim().toLowerCase();
		if (s.length() > 1 && (s.charAt(0) == '`' || s.charAt(0) == '"')) {
			s = s.substring(1, s.length() - 1);
		}
		int p = s.lastIndexOf(SEP);
		// p > 0 keeps a leading '$' from acting as a separator; an unknown suffix such as t_a$x
		// leaves the whole string as the original name with no suffix.
		if (p > 0) {
			String sfx = s.substring(p + 1);
			if (isIndex(sfx) || PROTOTYPE.equals(sfx) || ORIGINALSNAP.equals(sfx) || PK.equals(sfx)
					|| PKTEMP.equals(sfx) || MAP.equals(sfx)) {
				// Example: t_sal$12 gives original t_sal and suffix 12, while t_sal$proto gives
				// suffix proto.
				return new TableName(toOriginal(s.substring(0, p)), sfx);
			}
		}
		return new TableName(toOriginal(s), null);
	}

	private static boolean isIndex(String s) {
		// An empty suffix, from a name ending in '$', is not an index and matches no fixed suffix,
		// so such a name is not split.
		if (s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String toOriginal(String name) {
		// Only names with the xdb_ prefix are looked up as aliases; when AliasManager has no
		// original for one, the name is kept as given.
		if (name.startsWith("xdb_")) {
			String ori = AliasManager.get().getTableOriginalName(name);
			if (ori != null) {
				return ori.toLowerCase();
			}
		}
		return name;
	}

	public String getOriginalName() {
		return originalName;
	}

	/**
	 * 超长原表名的别名，否则为原表名
	 */
	public String getAliasName() {
		String s = aliasName;
		if (s == null) {
			// The alias is lower-cased so built names follow the same lower-case rule as names
			// parsed by of().
			aliasName = s = AliasManager.get().getTableAliasName(originalName).toLowerCase();
		}
		return s;
	}

	/**
	 * 物理表名'$'后的部分；原表为null
	 */
	public String getSuffix() {
		return suffix;
	}

	public String getShardingTable(long index) {
		// Example: index 3 on t_sal, whose alias is the name itself, yields t_sal$3.
		return getShardingTable(String.valueOf(index));
	}

	public String getShardingTable(String suffix) {
		return getAliasName() + SEP + suffix;
	}

	public String getPrototypeTable() {
		return getShardingTable(PROTOTYPE);
	}

	public String getOriginalsnapTable() {
		return getShardingTable(ORIGINALSNAP);
	}

	public String getPKTable() {
		return getShardingTable(PK);
	}

	public String getMapTable() {
		return getShardingTable(MAP);
	}

	public boolean isOriginalTable() {
		return suffix == null;
	}

	public boolean isDataTable() {
		// Only a decimal suffix marks a data table; proto, orisnap, pk, pktmp and map do not.
		return suffix != null && isIndex(suffix);
	}

	public boolean isPrototypeTable() {
		return PROTOTYPE.equals(suffix);
	}

	public boolean isOriginalSnapTable() {
		return ORIGINALSNAP.equals(suffix);
	}

	public boolean isPKTable() {
		return PK.equals(suffix);
	}

	public boolean isPKTempTable() {
		return PKTEMP.equals(suffix);
	}

	@Override
	public String toString() {
		// Uses the original name, not the alias, so for a long name this differs from the physical
		// table name.
		return suffix == null ? originalName : originalName + SEP + suffix;
	}
}
