/*
 * Stand-in for Processing's DXF export library (processing.dxf.RawDXF), which no
 * package registry serves. Written from the sketch's own calls, with only what they use:
 * createGraphics(w, h, "processing.dxf.RawDXF", path), beginRaw()/endRaw() and setLayer().
 * Between beginRaw() and endRaw() the P3D renderer hands it every triangle it draws;
 * each becomes a 3DFACE on the current layer of a DXF text file at the path.
 */
package processing.dxf;

import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PGraphics;

public class RawDXF extends PGraphics {

  PrintWriter writer;
  int layer;
  float[][] corners = new float[3][];
  int cornerCount;

  public boolean is3D() {
    return true;
  }

  public void setLayer(int layer) {
    this.layer = layer;
  }

  public void beginDraw() {
    writer = PApplet.createWriter(new File(path));
    writer.println("0\nSECTION\n2\nENTITIES");
  }

  public void endDraw() {
    writer.println("0\nENDSEC\n0\nEOF");
    writer.close();
  }

  public void vertex(float x, float y, float z) {
    // Lines are dropped here, unlike Processing's RawDXF, which writes them as LINE entities.
    if (shape != TRIANGLES) return; // lines and points have no face; shape is set by beginShape()
    corners[cornerCount++] = new float[] { x, y, z };
    if (cornerCount == 3) {
      writer.println("0\n3DFACE\n8\n" + layer);
      // a triangle repeats its third corner as the fourth
      for (int i = 0; i < 4; i++) {
        float[] c = corners[Math.min(i, 2)];
        writer.println("1" + i + "\n" + c[0] + "\n2" + i + "\n" + c[1] + "\n3" + i + "\n" + c[2]);
      }
      cornerCount = 0;
    }
  }

  public void vertex(float x, float y, float z, float u, float v) {
    vertex(x, y, z);
  }
}
