package lib;

/**
 * An HTTP cookie: name and value, with the optional attributes used when it is sent back.
 */
public final class Cookie
{
  public final String name;
  public final String value;
  /**
   * Mutable, unlike name and value, so they can be set after construction.
   */
  public String path;
  public String domain;
  public int maxAge = -1;

  public String sameSite = "Lax";

  public Cookie(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
}
