/*
 * Shared logger: an interface field is implicitly static final, so every implementing class uses
 * the same log.
 */
package kd.bos.xdb;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 共用日志：实现本接口的类直接使用 log。
 */
public interface XDBLogable {
	Log log = LogFactory.getLog(XDBLogable.class);
}
