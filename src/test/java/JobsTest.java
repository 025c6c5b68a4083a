import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs of the sketch, started as its main() starts it and driven by mouse events. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

  static neo_SUNGOD_CITY_cloud sketch;

  @BeforeAll
  static void start() throws Exception {
    neo_SUNGOD_CITY_cloud.main(new String[0]);
    waitUntil(() -> {
      for (Frame frame : Frame.getFrames())
        for (Component c : frame.getComponents())
          if (c instanceof neo_SUNGOD_CITY_cloud) sketch = (neo_SUNGOD_CITY_cloud) c;
      return sketch != null && sketch.frameCount > 5;
    });
  }

  static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  /** as a user: moves the mouse there, then clicks */
  static void click(int x, int y, int button) {
    for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_CLICKED })
      sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(), 0, x, y,
          id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, id == MouseEvent.MOUSE_CLICKED ? button : 0));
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
    int lit = sketch.get(10 * grid + grid / 2, 11 * grid + grid / 2) & 0xff;
    int dark = sketch.get(9 * grid + grid / 2, 11 * grid + grid / 2) & 0xff;
    assertTrue(lit > dark + 100, lit + " vs " + dark);
  }

  @Test @Order(2)
  void rightClickGrowsSunlitCellsInsideTheCloudUpToTheUnits() throws Exception {
    click(600, 600, MouseEvent.BUTTON3);
    waitUntil(() -> !sketch.seedmode && sketch.unitlist.size() == sketch.nunits);
    Thread.sleep(500);
    assertEquals(sketch.nunits, sketch.unitlist.size());
    for (Object o : sketch.unitlist) {
      neo_SUNGOD_CITY_cloud.SGCell c = (neo_SUNGOD_CITY_cloud.SGCell) o;
      assertEquals(1, sketch.mesh[c.cell.x - 1][c.cell.y - 1][c.cell.z - 1]);
      assertEquals(1, sketch.grids.get(c.cell));
      assertTrue(c.getSunhours() >= sketch.mindaylight);
    }
  }

  @Test @Order(3)
  void viewButtonTogglesTheOrbitingFlyView() throws Exception {
    click(50, 14, MouseEvent.BUTTON1);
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
}
