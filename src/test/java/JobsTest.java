/*
 * Launches the sketch through its main method once for the whole class, finds its component among
 * the open AWT frames and waits until it has drawn more than five frames. The tests then run in a
 * fixed order on that one running sketch, so later tests depend on earlier ones: the first checks
 * what was loaded at start, the second grows the cells, and the rest click buttons or press keys
 * that write files into capture and check them against the grown cells. Names already in capture
 * are remembered before launch so that cleanup removes only what this run wrote.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs of the sketch, started as its main() starts it and driven by mouse events. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

  /**
   * Set once by start() when the sketch's component turns up among the frames; every test drives
   * this same instance.
   */
  static neo_SUNGOD_CITY_cloud sketch;
  static File capture = new File("capture");
  /**
   * Stays empty when capture does not exist yet, because list() then returns null.
   */
  static List<String> before = new ArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    if (capture.list() != null) before.addAll(Arrays.asList(capture.list()));
    neo_SUNGOD_CITY_cloud.main(new String[0]);
    // The frames are searched again on every poll until the sketch's component is found, and more
    // than five drawn frames show that its draw loop is running.
    waitUntil(() -> {
      for (Frame frame : Frame.getFrames())
        for (Component c : frame.getComponents())
          if (c instanceof neo_SUNGOD_CITY_cloud) sketch = (neo_SUNGOD_CITY_cloud) c;
      return sketch != null && sketch.frameCount > 5;
    });
  }

  @AfterAll
  static void removeCaptures() {
    for (File f : capture.listFiles()) if (!before.contains(f.getName())) f.delete();
    capture.delete(); // only if it is empty
  }

  static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // 1200 polls of 50 ms allow about 60 seconds; the condition is checked once more after the
    // loop so that a timeout fails with "timed out".
    for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  /** as a user: moves the mouse there, then clicks */
  static void click(int x, int y, int button) {
    long now = System.currentTimeMillis();
    // The move is sent first so the sketch already has the pointer at x,y when the click with the
    // same coordinates arrives.
    sketch.dispatchEvent(new MouseEvent(sketch, MouseEvent.MOUSE_MOVED, now, 0, x, y, 0, false));
    sketch.dispatchEvent(new MouseEvent(sketch, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 1, false, button));
  }

  /** as a user: presses the key, then lets two frames pass */
  static void press(char key) throws InterruptedException {
    // The frame count is read before dispatch, so waiting for more than two frames past it gives
    // the draw loop time to act on the key.
    int frame = sketch.frameCount;
    sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
        KeyEvent.getExtendedKeyCodeForChar(key), key));
    waitUntil(() -> sketch.frameCount > frame + 2);
  }

  /**
   * Each centre becomes one "x,y,z" line in list order, the form the save keys are expected to
   * write.
   */
  static List<String> centres() {
    List<String> lines = new ArrayList<>();
    for (Object o : sketch.unitlist) {
      neo_SUNGOD_CITY_cloud.SGCell c = (neo_SUNGOD_CITY_cloud.SGCell) o;
      lines.add(c.center.x + "," + c.center.y + "," + c.center.z);
    }
    return lines;
  }

  @Test @Order(1)
  void startReadsSettingsAndCloudAndShowsSeedView() {
    assertEquals(0, sketch.connectSet);
    assertEquals(4, sketch.mindaylight);
    assertArrayEquals(new int[] { 28, 30, 20, 200 },
        new int[] { sketch.nx, sketch.ny, sketch.nz, sketch.nunits });
    assertEquals(0.1F, sketch.delta);
    assertEquals(1, sketch.mesh[10][11][0]);
    assertEquals(1, sketch.mesh[16][17][19]);
    assertEquals(0, sketch.mesh[9][11][0]);
    assertNotNull(sketch.font);
    assertTrue(sketch.seedmode);
    // a column of the cloud is lit, one outside it stays dark
    int grid = sketch.getgridsize();
    // get() returns ARGB, and the mask keeps the blue channel of the pixel at the middle of grid
    // column (10, 11), which the mesh holds as cloud.
    int lit = sketch.get(10 * grid + grid / 2, 11 * grid + grid / 2) & 0xff;
    int dark = sketch.get(9 * grid + grid / 2, 11 * grid + grid / 2) & 0xff;
    assertTrue(lit > dark + 100, lit + " vs " + dark);
  }

  @Test @Order(2)
  void rightClickGrowsSunlitCellsInsideTheCloudUpToTheUnits() throws Exception {
    click(600, 600, MouseEvent.BUTTON3);
    // Right-clicking ends seed mode and starts growth, which is awaited until the list holds
    // nunits cells.
    waitUntil(() -> !sketch.seedmode && sketch.unitlist.size() == sketch.nunits);
    // The extra wait checks that growth stops at nunits and does not run past it.
    Thread.sleep(500);
    assertEquals(sketch.nunits, sketch.unitlist.size());
    for (Object o : sketch.unitlist) {
      neo_SUNGOD_CITY_cloud.SGCell c = (neo_SUNGOD_CITY_cloud.SGCell) o;
      // Cell coordinates are one-based: cell (x, y, z) lies at mesh[x-1][y-1][z-1].
      assertEquals(1, sketch.mesh[c.cell.x - 1][c.cell.y - 1][c.cell.z - 1]);
      assertEquals(1, sketch.grids.get(c.cell));
      assertTrue(c.getSunhours() >= sketch.mindaylight);
    }
  }

  @Test @Order(3)
  void viewButtonTogglesTheOrbitingFlyView() throws Exception {
    click(50, 14, MouseEvent.BUTTON1);
    // A positive azimuth shows the fly view has started orbiting.
    waitUntil(() -> sketch.viewmode.check && sketch.azimuth > 0);
    click(50, 14, MouseEvent.BUTTON1);
    waitUntil(() -> !sketch.viewmode.check);
  }

  @Test @Order(4)
  void colorButtonTogglesTheShading() throws Exception {
    click(150, 14, MouseEvent.BUTTON1);
    waitUntil(() -> sketch.colorful.check);
    click(150, 14, MouseEvent.BUTTON1);
    waitUntil(() -> !sketch.colorful.check);
  }

  @Test @Order(5)
  void keyGSavesTheWindowAsJpg() throws Exception {
    press('g');
    var image = ImageIO.read(new File(capture, "neo_SUNGOD_CITY_cloud200.jpg"));
    assertEquals(sketch.width, image.getWidth());
    assertEquals(sketch.height, image.getHeight());
  }

  @Test @Order(6)
  void keyTSavesTheCellCentres() throws Exception {
    press('t');
    assertEquals(centres(), Files.readAllLines(new File(capture, "neo_SUNGOD_CITY_cloud200.txt").toPath()));
  }

  @Test @Order(7)
  void keySSavesCentresAndDxfOfCellsAndBasePlate() throws Exception {
    press('s');
    assertEquals(centres(), Files.readAllLines(new File(capture, "neo_SUNGOD_CITY_cloud200-0.txt").toPath()));
    List<String> dxf = Files.readAllLines(new File(capture, "neo_SUNGOD_CITY_cloud200-0.dxf").toPath());
    // Layer "0" is expected as well as one layer per distinct sunhours value of the cells, since
    // the base plate is also written.
    TreeSet<String> layers = new TreeSet<>(), sunhours = new TreeSet<>(List.of("0"));
    // In the DXF, the line after 3DFACE is group code 8 and the one after that is the layer, so i
    // + 2 holds the layer name.
    for (int i = 0; i < dxf.size(); i++) if (dxf.get(i).equals("3DFACE")) layers.add(dxf.get(i + 2));
    for (Object o : sketch.unitlist) sunhours.add("" + ((neo_SUNGOD_CITY_cloud.SGCell) o).sunhours);
    assertEquals(sunhours, layers);
    assertFalse(sketch.record);
  }

  @Test @Order(8)
  void keyAToggleSavesAJpgEachFrame() throws Exception {
    press('a');
    press('a');
    int saved = capture.list().length;
    // The 4 counts the jpg, txt, second txt and dxf written by earlier tests, and at least 2 more
    // must be frames saved while recording was on.
    assertTrue(saved >= before.size() + 4 + 2, "frames saved: " + saved);
    // This name was already written by the 'g' test, so the count stays the same unless frames are
    // still being saved.
    press('g'); // overwrites its own file
    assertEquals(saved, capture.list().length, "frames still saved after the second a");
  }
}
