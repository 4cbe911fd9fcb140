/*
 * Narrows AutoCloseable.close to declare no checked exception, so try-with-resources needs no
 * catch.
 */
package kd.bos.xdb.ext;

/**
 * 撤销ExtContext.setupThread：关闭执行缓存，恢复上一层上下文。
 */
public interface ExtContextThreadCloser extends AutoCloseable {
    @Override
    void close();
}
