/*
 * Verifies a license token of the form JV31V1.body.signature, where the base64url body must carry
 * an Ed25519 signature valid under the embedded public key. The decoded JSON must then name this
 * product, a permanent license and the given device ID. Curve arithmetic uses affine BigInteger
 * points with one modular inverse per addition. check returns null on success or an error message
 * otherwise. status re-runs check on the stored token on every call, and activate stores a token
 * only after check accepts it.
 */
package id.telnevio.jwstv;

import android.content.Context;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class JV31License {
    private static final String PUBLIC_KEY_B64 = "eLYOQvdEekwY4FTnPOayn7l4c0It+2U6cSxdJO2EvtM=";
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger EIGHT = BigInteger.valueOf(8);
    /**
     * P is the field prime 2^255 − 19 and L is the prime group order; every Point coordinate is
     * reduced modulo P.
     */
    private static final BigInteger P = TWO.pow(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger L = TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * Serves as the square root of −1 modulo P when decode's first square-root candidate fails.
     */
    private static final BigInteger SQRT_MINUS_ONE = TWO.modPow(P.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), P);
    private static final Point ID = new Point(BigInteger.ZERO, BigInteger.ONE);
    private static final Point BASE = new Point(new BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202"),
            new BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960"));
    private JV31License() {}
    private static final class Point {
        final BigInteger x, y;
        Point(BigInteger x, BigInteger y) { this.x = x.mod(P); this.y = y.mod(P); }
    }
    /**
     * Twisted Edwards addition with a = −1: x3 = (x1y2 + y1x2)/(1 + t) and y3 = (y1y2 + x1x2)/(1 −
     * t), where t = d·x1x2y1y2. The same formula also doubles a point.
     */
    private static Point add(Point a, Point b) {
        BigInteger t = D.multiply(a.x).multiply(b.x).multiply(a.y).multiply(b.y).mod(P);
        return new Point(a.x.multiply(b.y).add(a.y.multiply(b.x)).multiply(BigInteger.ONE.add(t).mod(P).modInverse(P)).mod(P),
                a.y.multiply(b.y).add(a.x.multiply(b.x)).multiply(BigInteger.ONE.subtract(t).mod(P).modInverse(P)).mod(P));
    }
    /**
     * Double-and-add from the low bit. For n = 5 (binary 101), result takes P, add becomes 2P and
     * then 4P, and result ends as P + 4P = 5P. An n of 0 returns the identity.
     */
    private static Point mul(Point point, BigInteger n) {
        Point result = ID;
        Point add = point;
        while (n.signum() > 0) {
            if (n.testBit(0)) result = add(result, add);
            add = add(add, add);
            n = n.shiftRight(1);
        }
        return result;
    }
    /**
     * Reverses the bytes and reads them as an unsigned number; for example, {0x01, 0x02} gives
     * 0x0201 = 513.
     */
    private static BigInteger fromLittleEndian(byte[] src) {
        byte[] be = new byte[src.length];
        for (int i = 0; i < src.length; i++) be[src.length - 1 - i] = src[i];
        return new BigInteger(1, be);
    }
    /**
     * Bit 7 of the last byte is the sign of x and the remaining bits are y. x is recovered from x²
     * = (y² − 1)/(d·y² + 1) and replaced by P − x when its low bit disagrees with the sign. A
     * non-canonical y, a point off the curve or a zero x with the sign bit set all throw.
     */
    private static Point decode(byte[] encoded) throws Exception {
        if (encoded.length != 32) throw new Exception("Panjang titik salah");
        byte[] bytes = encoded.clone();
        int sign = (bytes[31] & 0x80) >>> 7;
        bytes[31] = (byte)(bytes[31] & 0x7f);
        BigInteger y = fromLittleEndian(bytes);
        if (y.compareTo(P) >= 0) throw new Exception("Koordinat tidak kanonis");
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger u = y2.subtract(BigInteger.ONE).multiply(D.multiply(y2).add(BigInteger.ONE).mod(P).modInverse(P)).mod(P);
        BigInteger x = u.modPow(P.add(BigInteger.valueOf(3)).divide(EIGHT), P);
        if (!x.multiply(x).mod(P).equals(u)) x = x.multiply(SQRT_MINUS_ONE).mod(P);
        if (!x.multiply(x).mod(P).equals(u)) throw new Exception("Titik bukan pada kurva");
        if (x.signum() == 0 && sign == 1) throw new Exception("Titik tidak kanonis");
        if ((x.testBit(0) ? 1 : 0) != sign) x = P.subtract(x);
        return new Point(x, y);
    }
    private static boolean same(Point a, Point b) { return a.x.equals(b.x) && a.y.equals(b.y); }
    /**
     * Accepts only when 8·s·B equals 8·R + 8·h·A, where h is the SHA-512 of R, the key and the
     * message, reduced mod L. It also requires s below L and rejects any key whose multiple by 8
     * is the identity.
     */
    private static boolean verify(byte[] message, byte[] signature, byte[] publicKey) throws Exception {
        if (signature.length != 64 || publicKey.length != 32) return false;
        byte[] r = Arrays.copyOfRange(signature, 0, 32);
        BigInteger s = fromLittleEndian(Arrays.copyOfRange(signature, 32, 64));
        if (s.compareTo(L) >= 0) return false;
        Point a = decode(publicKey);
        Point rPoint = decode(r);
        if (same(mul(a, EIGHT), ID)) return false;
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update(r);
        sha512.update(publicKey);
        BigInteger h = fromLittleEndian(sha512.digest(message)).mod(L);
        return same(mul(mul(BASE, s), EIGHT), add(mul(rPoint, EIGHT), mul(mul(a, h), EIGHT)));
    }
    private static byte[] b64url(String s) { return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
    /**
     * A null deviceId, invalid base64 or malformed JSON throws inside the try and yields the final
     * catch-all message.
     */
    static String check(String token, String deviceId) {
        try {
            if (token == null || token.length() > 4096) return "Kode lisensi tidak valid";
            // The -1 limit keeps empty trailing parts, so a token with an extra trailing dot has
            // four parts and is rejected.
            String[] parts = token.trim().split("\\.", -1);
            if (parts.length != 3 || !"JV31V1".equals(parts[0])) return "Format lisensi JV31 tidak valid";
            byte[] body = b64url(parts[1]), signature = b64url(parts[2]);
            if (body.length > 1024 || signature.length != 64) return "Panjang lisensi tidak valid";
            if (!verify(body, signature, Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT))) return "Tanda tangan lisensi tidak sah";
            JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (payload.optInt("v", -1) != 1 || !"JV31".equals(payload.optString("product")) || !"permanent".equals(payload.optString("license")))
                return "Jenis lisensi tidak sesuai";
            if (!deviceId.equals(payload.optString("device_id"))) return "Lisensi untuk Device ID lain";
            if (!payload.has("issued_at") || payload.optString("issued_at").isEmpty()) return "Data lisensi tidak lengkap";
        } catch (Exception e) { return "Kode lisensi rusak atau tidak dapat diverifikasi"; }
        return null;
    }
    static String status(Context context, String deviceId) {
        String token = context.getSharedPreferences("jv31_license", Context.MODE_PRIVATE).getString("signed_token", "");
        return token.isEmpty() ? "BELUM AKTIF" : check(token, deviceId) == null ? "AKTIF PERMANEN" : "BELUM AKTIF";
    }
    static String activate(Context context, String deviceId, String token) {
        String error = check(token, deviceId); if (error != null) return error;
        // commit writes synchronously and reports success. The trimmed token is stored, matching
        // what check parsed.
        return context.getSharedPreferences("jv31_license", Context.MODE_PRIVATE).edit().putString("signed_token", token.trim()).commit()
                ? "AKTIF PERMANEN" : "Gagal menyimpan lisensi";
    }
}
