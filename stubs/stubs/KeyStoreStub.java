// Replacement for Android's hardware keystore ("AndroidKeyStore"), for local runs and tests: the
// JVM under Robolectric has none, so DeviceAttestation.generateDeviceKey would fail. This JCA
// provider keeps RSA key pairs in memory under their alias, each with a self-signed certificate,
// and makes them with a KeyPairGenerator initialised by android.security.keystore.KeyGenParameterSpec.
// A key made with an attestation challenge gets a chain of its own instead: the key's certificate,
// signed by a stand-in attestation certificate whose subject carries the challenge in hex
// ("CN=syvirix attestation <hex>"), then that certificate. It proves nothing about a device.
// Decryption (RSA/ECB/OAEPWithSHA-1AndMGF1Padding) then runs in the JDK's providers with the stored
// private key. Registered by the start code and the tests, never by the app's main code.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class KeyStoreStub extends Provider {
  private static final String SPEC = "android.security.keystore.KeyGenParameterSpec";

  private record KeyEntry(PrivateKey key, X509Certificate[] chain, Date created) {
    X509Certificate cert() {
      return chain[0];
    }
  }

  /** Entries live in the provider, so every KeyStore.getInstance("AndroidKeyStore") sees them. */
  private final Map<String, KeyEntry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

  public KeyStoreStub() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's keystore (tests)");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object param) {
        return new Store();
      }
    });
    putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object param) {
        return new Generator();
      }
    });
  }

  /** Registers the provider first in the list, once; returns the registered instance. */
  public static synchronized Provider install() {
    Provider p = Security.getProvider("AndroidKeyStore");
    if (p instanceof KeyStoreStub) return p;
    // One made by another class loader (another Robolectric sandbox) is replaced by this one.
    if (p != null) Security.removeProvider("AndroidKeyStore");
    p = new KeyStoreStub();
    Security.insertProviderAt(p, 1);
    return p;
  }

  /** Forgets every key (e.g. between tests). */
  public void clear() {
    entries.clear();
  }

  final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyEntry e = entries.get(alias);
      return e == null ? null : e.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyEntry e = entries.get(alias);
      return e == null ? null : e.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyEntry e = entries.get(alias);
      return e == null ? null : e.cert();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      KeyEntry e = entries.get(alias);
      return e == null ? null : e.created;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      if (!(key instanceof PrivateKey) || chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
        throw new KeyStoreException("only private keys with a certificate");
      entries.put(alias, new KeyEntry((PrivateKey) key, new X509Certificate[] {(X509Certificate) chain[0]}, new Date()));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      synchronized (entries) {
        return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
      }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      synchronized (entries) {
        for (Map.Entry<String, KeyEntry> e : entries.entrySet()) if (e.getValue().cert().equals(cert)) return e.getKey();
      }
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("AndroidKeyStore cannot be exported");
    }

    /** load(null) is all the app does; there is nothing to read. */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
  }

  /**
   * RSA only through KeyGenParameterSpec, read by reflection so this works with whichever class
   * loader loaded the Android classes. Plain initialize(int) is refused, which makes
   * KeyPairGenerator.getInstance("RSA") without a provider fall through to the JDK's generator.
   */
  final class Generator extends KeyPairGeneratorSpi {
    private String alias;
    private byte[] challenge;
    private int bits = 2048;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (spec == null || !SPEC.equals(spec.getClass().getName()))
        throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
        bits = size > 0 ? size : 2048; // -1 = not set
        challenge = (byte[]) spec.getClass().getMethod("getAttestationChallenge").invoke(spec);
      } catch (ReflectiveOperationException e) {
        throw new InvalidAlgorithmParameterException(e);
      }
      this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
      if (alias == null) throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
      try {
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign"); // not this provider
        if (random != null) jdk.initialize(bits, random);
        else jdk.initialize(bits);
        KeyPair pair = jdk.generateKeyPair();
        X509Certificate[] chain;
        if (challenge == null) {
          chain = new X509Certificate[] {certificate(pair.getPublic(), "syvirix " + alias, pair.getPrivate(), "syvirix " + alias)};
        } else {
          KeyPairGenerator attestGen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
          attestGen.initialize(2048);
          KeyPair attest = attestGen.generateKeyPair();
          String issuer = "syvirix attestation " + StoreFiles.hex(challenge);
          chain = new X509Certificate[] {certificate(pair.getPublic(), "syvirix " + alias, attest.getPrivate(), issuer),
              certificate(attest.getPublic(), issuer, attest.getPrivate(), issuer)};
        }
        entries.put(alias, new KeyEntry(pair.getPrivate(), chain, new Date()));
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException("key generation failed", e);
      }
    }
  }

  // ---------------------------------------------------------------- a minimal X.509 v3 certificate

  /** "CN=<subject>" signed as "CN=<issuer>", valid 1970..2048 like Android's default keystore certificates. */
  static X509Certificate certificate(PublicKey key, String subject, PrivateKey signer, String issuer) throws Exception {
    byte[] sha256WithRsa = der(0x30, der(0x06, hexBytes("2a864886f70d01010b")), der(0x05));
    byte[] validity = der(0x30, der(0x17, "700101000000Z".getBytes(StandardCharsets.US_ASCII)),
        der(0x17, "480101000000Z".getBytes(StandardCharsets.US_ASCII)));
    byte[] tbs = der(0x30,
        der(0xa0, der(0x02, new byte[] {2})), // version v3
        der(0x02, BigInteger.valueOf(System.nanoTime() & Long.MAX_VALUE).add(BigInteger.ONE).toByteArray()),
        sha256WithRsa, name(issuer), validity, name(subject), key.getEncoded());
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initSign(signer);
    sig.update(tbs);
    byte[] signature = sig.sign();
    byte[] bits = new byte[signature.length + 1]; // BIT STRING: leading "unused bits" byte
    System.arraycopy(signature, 0, bits, 1, signature.length);
    byte[] cert = der(0x30, tbs, sha256WithRsa, der(0x03, bits));
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
  }

  private static byte[] name(String cn) {
    return der(0x30, der(0x31, der(0x30, der(0x06, hexBytes("550403")), der(0x0c, cn.getBytes(StandardCharsets.UTF_8)))));
  }

  /** One DER element: tag, definite length, then the parts concatenated. */
  private static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] p : parts) body.writeBytes(p);
    int n = body.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (n < 0x80) {
      out.write(n);
    } else {
      byte[] len = BigInteger.valueOf(n).toByteArray();
      int skip = len[0] == 0 ? 1 : 0;
      out.write(0x80 | (len.length - skip));
      out.write(len, skip, len.length - skip);
    }
    out.writeBytes(body.toByteArray());
    return out.toByteArray();
  }

  private static byte[] hexBytes(String hex) {
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
