/*
 * Holds an asset's bytes with the screen size they were loaded for.
 */
package app.ads.audio;

public class AssetData {
  public int density;
  public byte[] data;

  public AssetData(byte[] data, int density) {
    this.data = data;
    this.density = density;
  }
}
