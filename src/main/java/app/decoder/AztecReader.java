/*
 * Decodes an Aztec symbol in up to two passes: detector.a(false), then, if either checked
 * exception occurs, detector.a(true), each detector result going to d0.a_2.c. When both fail, the
 * first pass's exception is thrown in preference to the retry's. On success the detected points go
 * to any result-point callback in the hints, and an m_2 tagged AZTEC is built, with byte segments
 * and error-correction level attached only when present.
 */
package app.decoder;

import b0.c_2;
import b0.f_2;
import b0.i_2;
import b0.k_2;
import b0.m_2;
import b0.n_2;
import b0.o_2;
import b0.p_2;

import codec.decode.e_2;

import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements k_2 {
    @Override
    public m_2 a(c_2 image, Map hints) throws i_2, f_2 {
        e_2 decoderResult = null;
        o_2[] points = null;
        // Kept so that, if the retry also fails, the earlier exception is thrown instead of the
        // retry's.
        f_2 dex = null;
        i_2 nex = null;

        e0.a_2 detector = new e0.a_2(image.a());
        try {
            AztecResult detectorResult = detector.a(false);
            // points comes from whichever pass last got a detector result, and is what the
            // callback and result receive.
            points = detectorResult.b();
            decoderResult = new d0.a_2().c(detectorResult);
        } catch (i_2 x) {
            nex = x;
        } catch (f_2 x) {
            dex = x;
        }

        // Retry with the mirrored detection if the normal pass failed
        if (decoderResult == null) {
            try {
                AztecResult detectorResult = detector.a(true);
                points = detectorResult.b();
                decoderResult = new d0.a_2().c(detectorResult);
            } catch (i_2 nex1) {
                if (nex != null) {
                    throw nex;
                }
                if (dex != null) {
                    throw dex;
                }
                throw nex1;
            } catch (f_2 fex1) {
                if (nex != null) {
                    throw nex;
                }
                if (dex != null) {
                    throw dex;
                }
                throw fex1;
            }
        }

        // The callback is looked up only when hints is given, and receives every point in order.
        if (hints != null) {
            p_2 rpcb = (p_2) hints.get(b0.e_2.NEED_RESULT_POINT_CALLBACK);
            if (rpcb != null) {
                for (o_2 point : points) {
                    rpcb.a(point);
                }
            }
        }

        m_2 result = new m_2(decoderResult.g(),
                decoderResult.d(),
                points,
                b0.a_2.AZTEC);

        List byteSegments = decoderResult.a();
        if (byteSegments != null) {
            result.h(n_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(n_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void b() {
    }
}
