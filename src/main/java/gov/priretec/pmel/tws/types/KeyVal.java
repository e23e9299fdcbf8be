/*
 * Immutable pairing of a key string with a value string, either of which may be null; equals and
 * hashCode both compare the two fields, so equal pairs work as keys in hash maps and sets.
 */
package gov.priretec.pmel.tws.types;

public final class KeyVal {
  public static KeyVal as(String key, String value) {
    return new KeyVal(key, value);
  }

  private final String _key;
  private final String _val;

  public KeyVal(String key, String value) {
    this._key = key;
    this._val = value;
  }

  public String key() {
    return this._key;
  }

  public String val() {
    return this._val;
  }

  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof KeyVal)) return false;
    KeyVal other = (KeyVal) o;
    Object thisKey = key();Object otherKey = other.key();
    // Two null keys count as equal, while a null key never equals a non-null one; values are
    // checked the same way below.
    if (thisKey == null ? otherKey != null : !thisKey.equals(otherKey)) {
      return false;
    }
    Object thisVal = val();Object otherVal = other.val();
    if (thisVal == null ? otherVal != null : !thisVal.equals(otherVal)) {
      return false;
    }
    return true;
  }

  public int hashCode()
  {
    int PRIME = 59;
    int result = 1;
    Object key = key();
    // A null field adds 43, so a pair with both fields null hashes to (1*59+43)*59+43 = 6061.
    result = result * PRIME + (key == null ? 43 : key.hashCode());
    Object val = val();
    result = result * PRIME + (val == null ? 43 : val.hashCode());
    return result;
  }

  public String toString() {
    return "KeyVal(_key=" + key() + ", _val=" + val() + ")";
  }
}
