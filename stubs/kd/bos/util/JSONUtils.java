// Stand-in for the maker's utility module (kd.bos.util): JSON text of an object, handed on to fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
	public static String toString(Object obj) throws IOException {
		return JSON.toJSONString(obj);
	}
}
