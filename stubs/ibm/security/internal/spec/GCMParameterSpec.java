// Stands in for an outside GCM parameter spec that carries its additional authenticated data; extends javax.crypto.spec.GCMParameterSpec.
package ibm.security.internal.spec;

import java.util.Arrays;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tLen, byte[] iv) {
        super(tLen, iv);
    }

    public void setAAD(byte[] src, int offset, int len) {
        aad = Arrays.copyOfRange(src, offset, offset + len);
    }
}
