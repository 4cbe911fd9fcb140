/*
 * Base for key-value stores that namespace every key with a fixed prefix and store values as
 * gzip-compressed Hessian bytes; encode and decode map null to an empty array and back, so null
 * values round-trip.
 */
package kd.bos.xdb.eventbus;

import kd.bos.serializer.inner.InnerHessianSerializer;
import kd.bos.xdb.XDBLogable;

public abstract class StoreBase implements Store, XDBLogable
{
    public static final String REDIS_CACHE_URL_KEY = "redis.serversForCache";
    protected static final int msetSplitMinSize = 1024 * 1024;
    
    protected StoreBase(String keyPrefix)
    {
        super();
        this.keyPrefix = keyPrefix;
        this.keyPrefixLen = keyPrefix.length();
    }
    
    private static final byte [] EMPTY_BS = new byte [0];
    private final String keyPrefix;
    private final int keyPrefixLen;
    
    protected final byte[] encodeKey(String key)
    {
        return toBytes(keyPrefix + key);
    }
    
    /**
     * Strips the prefix by its character count, so the bytes must start with the prefix; this and
     * toBytes both use the platform default charset.
     */
    protected final String decodeKey(byte[] bs)
    {
        return new String(bs).substring(keyPrefixLen);
    }
    
    protected final byte[] toBytes(String key)
    {
        return key.getBytes();
    }
    
    protected final byte[] encode(Object object)
    {
        if (object == null)
            return EMPTY_BS;
        
        return InnerHessianSerializer.gzipSerialize(object);
    }
    
    protected final Object decode(byte[] bs)
    {
        if (bs == null || bs.length == 0)
            return null;
        
        return InnerHessianSerializer.gzipDeserialize(bs);
    }
}
