/*
 * Value object for a verification outcome. present, absent and detail are fixed at construction,
 * while verified, sha256, size and json are filled in only by fromJson.
 */
package unnamed;

import org.json.JSONObject;

public final class VerificationResult {
  public final boolean present, absent;
  public final String detail;
  public boolean verified;
  public String sha256;
  public long size;
  public JSONObject json;
  public static final VerificationResult EMPTY = new VerificationResult(false, false, null);
  public VerificationResult(boolean present, boolean absent, String detail) {
    this.present = present; this.absent = absent; this.detail = detail;
  }
  /**
   * absentWith and EMPTY both leave present and absent false; absentWith only adds the detail.
   */
  public static VerificationResult absentWith(String detail) {
    return new VerificationResult(false, false, detail);
  }
  public static VerificationResult presentWith(String detail) {
    return new VerificationResult(true, false, detail);
  }
  public static VerificationResult fromJson(JSONObject json) {
    VerificationResult result = new VerificationResult(false, false, null);
    result.verified = true;
    result.json = json;
    // A missing "sha256" stays null and a missing "size" is 0. verified is true even when json is
    // null.
    if (json != null) { result.sha256 = json.optString("sha256", null); result.size = json.optLong("size"); }
    return result;
  }
}
