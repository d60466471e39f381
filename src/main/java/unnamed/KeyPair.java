package unnamed;

// pair of strings, joined as "first|second", or just first when second is null
public final class KeyPair {
  public final String first, second;
  public KeyPair(String first, String second){ this.first=first; this.second=second; }
  /**
   * ("a","b") gives "a|b". ("a",null) gives "a".
   */
  public String join(){ return second==null?first:(first + "|" + second); }
  @Override public String toString(){ return join(); }
}
