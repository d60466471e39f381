package unnamed;

import org.json.JSONObject;

public final class VerificationResult {
  public final boolean present, absent;
  public final String detail;
  public boolean verified;
  public String sha256;
  public long size;
  public JSONObject json;
  /**
   * Shared instance. Its fields verified, sha256, size and json are mutable, and any change would
   * be seen by every user.
   */
  public static final VerificationResult EMPTY = new VerificationResult(false, false, null);
  public VerificationResult(boolean p, boolean a, String d) {
    present = p; absent = a; detail = d;
  }
  public static VerificationResult absentWith(String d) {
    return new VerificationResult(false, false, d);
  }
  public static VerificationResult presentWith(String d) {
    return new VerificationResult(true, false, d);
  }
  public static VerificationResult fromJson(JSONObject j) {
    VerificationResult v = new VerificationResult(false, false, null);
    v.verified = true;
    v.json = j;
    // A missing "sha256" stays null and a missing "size" is 0. verified is true even when j is
    // null.
    if (j != null) { v.sha256 = j.optString("sha256", null); v.size = j.optLong("size"); }
    return v;
  }
}
