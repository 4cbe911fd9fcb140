// Stand-in for the maker's serializer module (kd.bos.serializer.inner): hessian 2 serialization, gzipped.
package kd.bos.serializer.inner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

public class InnerHessianSerializer {
	public static byte[] gzipSerialize(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			Hessian2Output out = new Hessian2Output(gz);
			out.writeObject(obj);
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bos.toByteArray();
	}

	public static Object gzipDeserialize(byte[] bs) {
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bs))) {
			Hessian2Input in = new Hessian2Input(gz);
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
