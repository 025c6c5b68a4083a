/*
 * Prepares a sketch the way setup() does, with settings, an empty mesh, the cloud, the solar
 * settings, the grid and an empty unit list, but never starts it, so growth steps can be called
 * directly. JUnit makes a new instance for each test, so every test begins with an empty unit
 * list. StepInduction given a cell returns 1 when it builds that cell and 0 when it refuses it,
 * and a refused cell is left at -1 in the grid.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the growth rests on, on a sketch prepared as setup() prepares it, not running. */
class RulesTest {

  neo_SUNGOD_CITY_cloud sketch = new neo_SUNGOD_CITY_cloud();

  RulesTest() {
    sketch.readsetting();
    // Each axis gets one extra slot because points past the grid are clamped to index nx, ny or
    // nz.
    sketch.mesh = new byte[sketch.nx + 1][sketch.ny + 1][sketch.nz + 1];
    sketch.read_pointcloud("cloud.txt");
    sketch.SetSolarSettings();
    sketch.grids = sketch.new SGGrid(sketch.nx, sketch.ny, sketch.nz);
    sketch.unitlist = new ArrayList();
  }

  neo_SUNGOD_CITY_cloud.iVector3 cell(int x, int y, int z) {
    return sketch.new iVector3(x, y, z);
  }

  void readCloud(File dir, String text) throws Exception {
    File cloud = new File(dir, "cloud.txt");
    Files.writeString(cloud.toPath(), text);
    // The mesh is replaced before reading so that only the points in the given text are set.
    sketch.mesh = new byte[sketch.nx + 1][sketch.ny + 1][sketch.nz + 1];
    sketch.read_pointcloud(cloud.getAbsolutePath());
  }

  @Test
  void candidateThatShadesABuiltCellUnderTheMinimumIsRefused() {
    sketch.mindaylight = 10; // every hour of sun the day has
    assertEquals(1, sketch.StepInduction(cell(13, 15, 1)));
    assertEquals(0, sketch.StepInduction(cell(13, 14, 2))); // in its noon sun
    assertEquals(1, sketch.unitlist.size());
    assertEquals(-1, sketch.grids.get(cell(13, 14, 2)));
  }

  @Test
  void candidateShadedUnderTheMinimumIsRefused() {
    sketch.mindaylight = 10;
    assertEquals(1, sketch.StepInduction(cell(13, 14, 2)));
    assertEquals(0, sketch.StepInduction(cell(13, 15, 1)));
    assertEquals(1, sketch.unitlist.size());
    assertEquals(-1, sketch.grids.get(cell(13, 15, 1)));
  }

  @Test
  void onlyFreeCellsOfTheCloudAreAvailable() {
    assertTrue(sketch.grids.isAvailable(cell(13, 15, 1)));
    assertFalse(sketch.grids.isAvailable(cell(2, 2, 1))); // outside the cloud
    sketch.StepInduction(cell(13, 15, 1));
    assertFalse(sketch.grids.isAvailable(cell(13, 15, 1))); // built
  }

  @Test
  void noFreeCellLeftInTheCloudFailsTheStepInsteadOfFreezing(@TempDir File dir) throws Exception {
    // The single point at mesh (12, 14, 0) is cell (13, 15, 1).
    readCloud(dir, "12,14,0\n");
    // The preemptive timeout turns a search that never finds a free cell into a failure after 10
    // seconds instead of a hang.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
      assertEquals(1, sketch.StepInduction());
      assertEquals(0, sketch.StepInduction()); // its only cell is built
    });
    assertEquals(1, sketch.unitlist.size());
  }

  @Test
  void finishesAtTheNumberOfUnits() {
    // This adds nunits - 1 empty cells, and isFinish turns true only when the count reaches
    // nunits.
    for (int i = 1; i < sketch.nunits; i++) sketch.unitlist.add(sketch.new SGCell());
    assertFalse(sketch.isFinish());
    sketch.unitlist.add(sketch.new SGCell());
    assertTrue(sketch.isFinish());
  }

  @Test
  void cloudSkipsBlankAndNegativeLinesAndClampsPastTheGrid(@TempDir File dir) throws Exception {
    // "{3, 4, 5}" still reads as 3,4,5, the blank line and the negative x are skipped, and x = 40
    // is past nx = 28, so it lands at nx, which leaves two points set.
    readCloud(dir, "{3, 4, 5}\n\n-1,2,3\n40,2,3\n");
    int count = 0;
    for (byte[][] plane : sketch.mesh)
      for (byte[] row : plane)
        for (byte b : row) count += b;
    assertEquals(2, count);
    assertEquals(1, sketch.mesh[3][4][5]);
    assertEquals(1, sketch.mesh[sketch.nx][2][3]);
  }
}
