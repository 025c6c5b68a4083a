/*
 * Grows a cluster of cubic units inside a voxel point cloud so that each unit keeps a minimum
 * number of sunlit hours, and draws the process in 3D with Processing. Setup reads grid sizes and
 * limits from setting.txt, marks cloud points in mesh, and fills a table of 24 hourly sun
 * directions. The window then shows a flat seed map until a right click starts induction. Each
 * induction frame picks a random free cloud cell through SGGrid, wraps it in an SGCell and
 * recounts the shading of every unit by ray tests against the sun table. The cell is kept only if
 * it and every earlier unit still meet mindaylight; kept cells animate into place, coloured by
 * their sunlit hours, and keys and flags save screenshots, point lists and DXF frames.
 */
import java.io.PrintWriter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.dxf.RawDXF;

/**
 * Sketch class whose fields hold the grid, cell and interface state shared by every inner class
 * below.
 */
public class neo_SUNGOD_CITY_cloud extends PApplet {

  String apptitle = "neo_SUNGOD_CITY_cloud";
  String capturepath = "capture";

  int nx=28, ny=30, nz=20;
  int nunits = 1000;
 /**
  * Used only when connectMode is 0, for example zmax 6 limits the search to z up to min(nz, 11).
  */
 int fz = 5; // extra height above zmax searched for new cells

  /**
   * A candidate or any unit with fewer than this many zero entries in sunshadow causes the
   * candidate to be rejected.
   */
  int mindaylight=4;
int connectMode = 0; // 0: none, 1: side, 16: diagonal
int connectSet = 0; // from setting.txt

  float cubesize = 20;
  int cellColor, babyColor, baseColor;
  /**
   * Radians added per frame to the Fly view rotation, for example 0.1 at frame 300 gives azimuth
   * 30.
   */
  float delta = 0.1F;
  float szoom=0.5F;
  /**
   * Set first to the highest cloud z by read_pointcloud, then recomputed on every induction frame
   * from the built cells.
   */
  int zmax=0;
  /**
   * Length of the sun rays drawn by DebugSolarPosition.
   */
  float depth = 400;
  float azimuth = 0;

  /**
   * Untyped list of SGCell in the order they were accepted, so every read needs a cast.
   */
  ArrayList unitlist;
  /**
   * Last cell tried by StepInduction, drawn each frame whether or not it was kept.
   */
  SGCell candidate;
  /**
   * Occupancy of built cells in 1-based grid coordinates.
   */
  SGGrid grids;
  /**
   * Cloud occupancy, 1 where the point file names a point, indexed zero-based with one extra slot
   * per axis so clamped coordinates still fit.
   */
  byte mesh[][][];

  PFont font;
 ModeButton viewmode ,connect;

ModeButton colorful,pause;
/**
 * True shows the flat seed map; a right click clears it and nothing sets it again after setup.
 */
boolean seedmode=true;
  public void setup() {

    // Every color() call in the sketch, including the alpha used by getShadeColor, uses these HSB
    // ranges.
    colorMode(HSB, 360, 100, 100, 100);
    cellColor = color(180, 50, 100);
    babyColor = color(240, 50, 100);
    baseColor = color(160, 30, 80);
        font = loadFont("MS-PGothic-20.vlw");
    
    
  // Must run before mesh and grids are allocated so the sizes from setting.txt take effect.
  readsetting();
  connectMode=connectSet;
  
    mesh= new byte[nx+1][ny+1][nz+1];
  // Needs mesh already allocated, since each point is written into it.
  read_pointcloud("cloud.txt");

    // Window fills the screen minus small margins and uses the 3D renderer the cell boxes need.
    size(screen.width - 16, screen.height - 64, P3D);

        int base= color(102);   
        int selected= color(51);
        // check true shows "Fly", an orbiting view; false shows "Site", a fixed tilted view.
        viewmode =  new ModeButton(5, 5, 90, 18, base, selected,"Fly","Site");
        colorful =  new ModeButton(105, 5, 90, 18, base, selected,"Gradation","Color");
        
        connect =  new ModeButton(0, 0, 1, 1, base, selected," "," ");
        pause =  new ModeButton(0, 0, 1, 1, base, selected," "," ");
    // Has to precede the first new SGCell below, because the SGCell constructors read the solar
    // table.
    SetSolarSettings();
    grids=new SGGrid( nx, ny, nz);

    unitlist = new ArrayList();

    // Placeholder so drawInduction can display a candidate before any induction step has run.
    candidate = new SGCell( );

seedmode=true;
    counter=0;
  }


  public void draw() {
    if(seedmode){
     drawSeed();
    }else{
    drawInduction();
    }
  }

// main draw
public void drawInduction(){

        // Can set record on this frame, so the record checks that follow already see it.
        autocaptureimage();
          if (record)
    {
      savepoint(capturepath+"/" + apptitle+ unitlist.size()+ "-" + counter+ ".txt");
    }

  lights();
  // l2r turns the model light position (-200,-100,1000) into Processing axes (-200,-1000,100).
  PVector light=l2r(new PVector(-200,-100, 1000));
  pointLight(0,0,50,light.x,light.y,light.z);

  background(128);

  textFont(font);
  fill(255);
  textAlign(RIGHT, TOP);
  // Unit count shown at the top right.
  text(unitlist.size(), width-2, 2);
  stroke(255);
  update(mouseX, mouseY);


  // While recording, the camera transforms and the induction step are skipped, so the DXF gets
  // untransformed geometry and no cell is added that frame.
  if (record) {

    dxf = (RawDXF) createGraphics(width, height, "processing.dxf.RawDXF", capturepath +  "/" + apptitle+unitlist.size() +"-" + counter + ".dxf");
    beginRaw(dxf);
  } else 
  {
    if (viewmode.check) {
      translate(width/2, height/2, cubesize * nz*0.6F);
      rotateX(-PI/4);
      // Rotation grows with the frame count, so the Fly view spins continuously.
      azimuth = frameCount * delta;
      rotateY(azimuth);
      scale(szoom);
    } 
    else 
    {

  // Fixed Site camera offset, computed in model axes and converted by l2r.
  PVector loc=l2r(new PVector(0.5F*width, 0.2F*height,-1.6F*cubesize * nz ));
  translate(loc.x,loc.y,loc.z);

      rotateX(-PI/4);
    }

    // At most one candidate is tried per frame, and only while under nunits and not paused.
    if (!isFinish() && !pause.check) {
          StepInduction();
      }


  } 


  // all cells draw;
  if (unitlist.size() > 0) {
    // Sums z over all units to get the mean height.
    int childz = 0;
    zmax = 0;
    for (int i=0; i < unitlist.size();i++) {
      SGCell p = (SGCell) unitlist.get(i);
      // display also advances each cell's growth counter, so every drawn frame animates.
      p.display();
   childz+=p.cell.z;
   zmax=max(zmax,p.cell.z);
    }
    // zmax becomes the average of the highest and mean z, with integer division: z values 2, 4 and
    // 9 give childz 15, mean 5 and zmax (9+5)/2 = 7.
    zmax=(zmax+childz/unitlist.size())/2;
  }

  // grid draw
  if (record) {
    // Ground plate goes to DXF layer 0; closing the capture and clearing record limits the DXF to
    // one frame.
    dxf.setLayer(0);
    box(cubesize*(nx+1), cubesize*(ny+1), 0.1F);

    endRaw();
    dxf = null;
    record = false;
  } 
  else 
  {
    fill(60.0F, 50.0F, 100.0F, 50.0F);//HSB
    candidate.display();

    fill(baseColor);
    if (record)
    {
      dxf.setLayer(0);
    }
    
    // Thin ground plate spanning the grid; it is thin in y because y is vertical in Processing
    // axes.
    box(cubesize*(nx+1), 0.1F,cubesize*(ny+1));

  }

// Runs after everything is drawn so the saved frame is complete.
captureimage();
}

/**
 * While locked, hover colours are not refreshed for one call and the lock is cleared instead.
 */
public void update(int x, int y) {

    if(!locked) {
        viewmode.update();
        connect.update();
 colorful.update();
 pause.update();
    } else {
        locked = false;
    }

    if (connect.check) {
connectMode = 0;
}else{
connectMode = 1;
connectMode = 16;
connectMode = 17;
connectMode = 0;
}

    // Buttons are drawn after update so their colours match the current hover state.
    viewmode.display();
    connect.display();
 colorful.display();
 pause.display();
}

/**
 * In seed mode only a right click does anything, switching to induction; afterwards clicks toggle
 * buttons.
 */
public void mouseClicked() {

if (seedmode) {

if (mouseButton == RIGHT) {
seedmode=false;
        }
       
    } else {

// The else-if chain toggles one button per click, taking the first match in this order.
if (viewmode.over()) {
            viewmode.check = !viewmode.check;
        } else if (connect.over()) {
            connect.check = !connect.check;
        }else if (colorful.over()) {
           colorful.check = !colorful.check;
        }
       else if (pause.over()) {
           pause.check = !pause.check;
        }

      
    }

}

/**
 * Swaps model axes (z up) into Processing axes (y down), for example (1,2,3) becomes (1,-3,-2).
 */
public PVector l2r(PVector site){
  return new PVector(site.x,-site.z,-site.y);
}
/**************************************************************************************************
 * BUTTONS
 **************************************************************************************************/

boolean locked = false;
int currentcolor;
  /**
   * Hover-tracking base button; subclasses supply over() with real geometry.
   */
  class Button {
    int x, y;
    int size;
    int basecolor, highlightcolor;
    int currentcolor;
    boolean over = false;
    boolean pressed = false;
    String title;

    /**
     * Picks the highlight or base colour from the current hover test.
     */
    public void update() {
        if(over()) {
            currentcolor = highlightcolor;
        } else {
            currentcolor = basecolor;
        }
    }

    /**
     * Sets the shared locked flag, which makes the next update skip one hover refresh.
     */
    public boolean pressed() {
        if(over) {
            locked = true;
            return true;
        } else {
            locked = false;
            return false;
        }
    }

    public boolean over() {
        return true;
    }

    /**
     * Inclusive on all edges: x 5 and width 90 accept mouseX from 5 to 95.
     */
    public boolean overRect(int x, int y, int width, int height) {
        if(mouseX >= x && mouseX <= x + width && 
            mouseY >= y && mouseY <= y + height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses integer half-diameter, so a diameter of 9 gives a strict radius of 4.
     */
    public boolean overCircle(int x, int y, int diameter) {
        float disX = x - mouseX;
        float disY = y - mouseY;
        if(sqrt(sq(disX) + sq(disY)) < diameter/2 ) {
            return true;
        } else {
            return false;
        }
    }
}

/**
 * Two-label toggle button whose check flag is flipped by mouseClicked.
 */
class ModeButton extends Button {
    int xsize, ysize;
    String true_text;
    String false_text;
    boolean check = false;

    PFont font;

    ModeButton(int x, int y, int xsize, int ysize, int basecolor, int highlightcolor, String true_text, String false_text) {
        this.x = x;
        this.y = y;
        this.xsize = xsize;
        this.ysize = ysize;
        this.basecolor = basecolor;
        this.highlightcolor = highlightcolor;
        currentcolor = this.basecolor;
        this.true_text = true_text;
        this.false_text = false_text;
        check = false;        
        this.font = loadFont("MS-PGothic-12.vlw");
    }

    /**
     * Stores the hover result in over as a side effect, which pressed() then reads.
     */
    public boolean over() {
        if(overRect(x, y, xsize, ysize) ) {
            over = true;
            return true;
        } else {
            over = false;
            return false;
        }        
    }

    public void display() {
        stroke(255);
        fill(currentcolor);
        rect(x, y, xsize, ysize);
        textFont(font);
        textAlign(CENTER, CENTER);
        stroke(0);
        fill(255);
        // Label follows check: true_text when set, false_text otherwise.
        if (check) {
            text(true_text, x + xsize/2, y + ysize/2);
        } else {
            text(false_text, x + xsize/2, y + ysize/2);
        }
    }
}

/**************************************************************************************************
 * CAPTURE IMAGE
 **************************************************************************************************/

boolean record = false;
/**
 * Toggled by 'a'; while set, captureimage saves every frame.
 */
boolean capture = false;
boolean autocapture=false;
/**
 * Frames between automatic captures when autocapture is set.
 */
int interval=600;

/**
 * Reset in setup, advanced only by autocaptureimage, and used in capture file names.
 */
int counter=0;


//DXF CAPTURE
RawDXF dxf;



//IMAGE CAPTURE
public void keyPressed() {
    // 's' records the next frame as DXF; 'g' saves a JPG and 't' saves unit centres, both named by
    // the unit count.
    if (key == 's') record = true;
    if (key == 'a') capture = !capture;

    if (key == 'g')  saveimage(capturepath + "/" + apptitle+unitlist.size()+ ".jpg");
if (key == 't')  savepoint(capturepath + "/" + apptitle+unitlist.size()+ ".txt");
    if (key == 'v') {
 
    }
}

/**
 * Post-increment means the check uses the old value: with interval 600 the first call (counter 0)
 * captures as apptitle1.jpg, and the next capture comes 600 calls later.
 */
public void autocaptureimage(){
 if(autocapture){  
       if(counter++%interval==0){
record=true;
saveimage(capturepath + "/" + apptitle+counter+ ".jpg");
}
}

}

public void captureimage() {
    if(capture) saveimage(capturepath + "/" + apptitle+frameCount+ ".jpg");
}

/**
 * Copies the screen pixel by pixel via get() into a new image before saving.
 */
public void saveimage(String filename) {
    PImage img = createImage(width, height, RGB);
    for (int i = 0; i < width; i++) {
        for (int j = 0; j < height; j++) {
            img.set(i, j, get(i, j));
        }
    }
    img.save(filename);
}

/**
 * Writes one "x,y,z" line per unit, using model-space centres, in unitlist order.
 */
public void savepoint(String filename) {
  
PrintWriter output = createWriter(filename); 
 for (int i=0; i < unitlist.size();i++) {
        SGCell c= (SGCell) unitlist.get(i);

    output.println(c.center.x+","+c.center.y+","+c.center.z); // Write the coordinate to the file
 }
output.flush();
output.close();
}
/**
 * Reads integer triples, splitting on commas, spaces and braces, so "{3, 4, 5}" gives 3, 4, 5.
 */
public int read_pointcloud(String file){
  String[] lines=loadStrings(file);
  println("cloud text "+lines.length+" lines");
  for (int i = 0; i < lines.length; i++) {
String[] p=splitTokens(lines[i],", {},");  
  
  // Missing fields stay -1, so any line with fewer than three numbers is skipped.
  int px=-1,py=-1,pz=-1;
  if(p.length>0)px=parseInt(p[0]);
  if(p.length>1)py=parseInt(p[1]);
  if(p.length>2)pz=parseInt(p[2]);
  // Clamps high values to the extra last slot, for example with nx 28 a value of 40 becomes 28.
  if(px>=nx)px=nx;
  if(py>=ny)py=ny;
  if(pz>=nz)pz=nz;
  
  if(px>=0&&py>=0&&pz>=0){
    mesh[px][py][pz]=1;
println("mesh x,y,z=\t"+px+"\t"+py+"\t"+pz+"\t"+mesh[px][py][pz]);
// Raises zmax to the highest cloud z, the first search ceiling for induction.
zmax=max(zmax,pz);
 } 
}

return 0;
}

/**
 * ecode values: Null for rejected or untested cells, Candidate while under test, Build once
 * accepted.
 */
int Candidate=1;
int Cancel=2;
int Build=3;
int Null=0;


/**
 * Flat byte occupancy grid addressed by 1-based coordinates; -1 means free and any value above 0
 * means built.
 */
class SGGrid {

  int nx = 25; int ny = 25; int nz = 25;
  byte[] grids;
SGGrid(int nx,int ny,int nz){
this.nx = nx;
this.ny = ny;
this.nz = nz;
// Allocates one slot past each axis, matching the mesh layout.
int n = (this.nx+1)*(this.ny+1)*(this.nz+1);

grids = new byte[n];
 for (int i=0; i < n; i++){
  grids[i]=-1;
 }

}



/**
 * Maps 1-based coordinates to a flat index; with nx 28 and ny 30, (1,1,1) gives 0, (2,1,1) gives
 * 1, (1,2,1) gives 28 and (1,1,2) gives 840.
 */
int index(int x,int y,int z){
        
   return  (x-1) + nx*(y-1)+nx*ny*(z-1) ;
}

int get(int x,int y,int z){
if(this.grids==null)return -1;            
            return grids[index(x,y,z)];
}
int get(iVector3 p){
    return get(p.x,p.y,p.z);
}

/**
 * Returns the flat index written, or -1 when no array exists.
 */
int set(int x,int y,int z,byte v){
if(this.grids==null)return -1;            
            grids[index(x,y,z)] = v;
    
     return index(x,y,z);
}
int set(iVector3 p,byte v){
    return set(p.x,p.y,p.z,v);
}

/**
 * Rejection sampling over the full grid; random(1) is below 1, so each axis lands in 1..n. The
 * hasAvailable check lets the loop end once a free cell exists.
 */
iVector3 GetNewCell(){

 iVector3 p=new iVector3();
if(!hasAvailable(nx,ny,nz)) return null; // no free cell left
do {
        p.x = (int)(nx*random(1))+1;
        p.y = (int)(ny*random(1))+1;
        p.z = (int)(nz*random(1))+1;

   }while(!isAvailable(p.x,p.y,p.z));
println("GetNewCell x,y,z="+p.x+"\t"+p.y+"\t"+p.z);

    return p;
}
/**
 * Same sampling, limited to 1..fx, 1..fy, 1..fz, for example fz 11 keeps z in 1..11.
 */
iVector3 GetNewCell(int fx,int fy,int fz){

 iVector3 p=new iVector3();
if(!hasAvailable(fx,fy,fz)) return null; // no free cell left in range
do {
        p.x = (int)(fx*random(1))+1;
        p.y = (int)(fy*random(1))+1;
        p.z = (int)(fz*random(1))+1;

   }while(!isAvailable(p.x,p.y,p.z));
   
            println("GetNewCell fx,fy,fz="+"\t"+p.x+"\t"+p.y+"\t"+p.z);
 return p;
}

/**
 * Exhaustive scan that stops at the first acceptable cell, costing up to fx*fy*fz isAvailable
 * calls.
 */
boolean hasAvailable(int fx,int fy,int fz){
for(int x=1;x<=fx;x++) for(int y=1;y<=fy;y++) for(int z=1;z<=fz;z++)
  if(isAvailable(x,y,z)) return true;
return false;
}
boolean isAvailable(iVector3 p){
 return isAvailable(p.x,p.y,p.z);
}
/**
 * A cell qualifies only if the cloud has a point there and it is not yet built. In mode 0 that is
 * enough; otherwise it needs a built neighbour of the enabled kind, or ground level, or a built
 * cell directly below.
 */
boolean isAvailable(int x ,int y ,int z){

// Grid coordinates are one above cloud indices, so cloud point (0,0,0) is grid cell (1,1,1).
if(mesh[x-1][y-1][z-1]<1 )return false;
if( get(x, y, z)>0) return false;
if(connectMode==0) return true;
 println("x,y,z=\t"+x+"\t"+y+"\t"+z+"\t"+mesh[x-1][y-1][z-1]);
 // grid connect mode
 if((connectMode&1)!=0){
if(1<x){
    if(get(x-1,y,z)>0)return true;
}
if(x<nx){
    if(get(x+1,y,z)>0)return true;
}
if(1<y){
    if(get(x,y-1,z)>0)return true;
}
if(y<ny){
    if(get(x,y+1,z)>0)return true;
}

}

// Bit 16: a built cell one step over in x or y and one level up or down; mode 17 enables both
// bits.
if((connectMode&16)!=0){// diagonal
  if(1<x){ 
    if( z<nz){ if(get(x-1, y,z+1) > 0) {return true;}
   }
   if( z>1 ) {
       if(get(x-1, y, z-1) > 0)return true;
    }

  }
  if(x<nx){ 
    if( z<nz){ if(get(x+1, y,z+1) > 0) {return true;}
   }
   if( z>1 ) {
       if(get(x+1, y, z-1) > 0)return true;
    }

  }
  if(1<y){
    if( z<nz){ if(get(x, y-1,z+1) > 0) { return true;}
   }
   if( z>1 ) {
       if(get(x, y-1, z-1) > 0)return true;
    }
  }
  if(y<ny){
  if( z<nz){ if(get(x, y+1,z+1) > 0) { return true;}
   }
   if( z>1 ) {
       if(get(x, y+1, z-1) > 0) return true;
    }
  }



}
// Reached when no neighbour rule matched: ground level or a built cell directly below still
// qualifies.
if(z==1)return true;
if(z<=nz){
      if(get(x,y,z-1)>0)return true;
}

 return false;
 }

}

/**
 * Integer grid coordinate; the no-argument constructor marks it unset with -1 on every axis.
 */
class iVector3 {

       int x;
       int y;
       int z;
        iVector3() {
        x=-1;
        y=-1;
        z=-1;
    }
    iVector3(int a,int b,int c) {
        x=a;
        y=b;
        z=c;
    }
      iVector3(iVector3 v) {
        x=v.x;
        y=v.y;
        z=v.z;
    }
 /**
  * Returns a copy, so callers can change it without touching this one.
  */
 iVector3 get(){

        return new iVector3(this);
    }

} // iVector3

/**
 * One unit: grid cell, model-space centre, per-hour shade counters and growth state.
 */
class SGCell {
    int ecode;
    iVector3 cell;

    PVector center;
    PVector csize;
    float radius;

    /**
     * Cached result of the last getSunhours call, used for colour and DXF layer.
     */
    int sunhours;
    /**
     * One counter per hour, where 0 means lit and any higher value means shaded or night.
     */
    byte[] sunshadow;
    
    PVector vc;
    PVector [][] body;
   /**
    * Growth counter from 0 to 255, also used as fill alpha.
    */
   int life;
/**
 * Default cell centred at one cube size on each axis, used only as the placeholder candidate.
 */
SGCell(){
    cell =new iVector3();
    csize = new PVector(cubesize,cubesize,cubesize);
    center=new PVector(csize.x,csize.y,csize.z);
    radius=0.6F*csize.x;

    ecode = Null;
    sunhours=0;
    sunshadow=new byte[24];
    for(int i=0;i<24;i++) {
            // Hours with the sun above the horizon start lit (0); the others start shaded (1).
            if(solar[i].get().z>0.0F) {
                sunshadow[i]=0;
            } else {
                sunshadow[i]=1;
            }
        }
    vc=new PVector(0,0,0);
    life=0;
}
    SGCell(iVector3 p){
    cell =new iVector3(p);
    csize = new PVector(cubesize,cubesize,cubesize);
    // Centres x and y on the grid middle with integer division: nx 28 and p.x 1 give (1-14)*20 =
    // -260; z is p.z*20.
    center=new PVector((p.x-nx/2)*csize.x,(p.y-ny/2)*csize.y,p.z*csize.z);
    radius=0.6F*csize.x;

    ecode = Null;
    sunhours=0;
    sunshadow=new byte[24];
    for(int i=0;i<24;i++) {
            if(solar[i].get().z>0.0F) {
                sunshadow[i]=0;
            } else {
                sunshadow[i]=1;
            }
        }
        
vc=new PVector(0,0,0);
life=0;
    }
/**
 * Counts lit hours and stores the count in sunhours.
 */
public int getSunhours() {
        sunhours = 0;
        for(int i=0;i<24;i++) {
            if(sunshadow[i] == 0) {
                sunhours++;
            }
        }
        return sunhours;
    }

public boolean isSunshiny() {
if(getSunhours() < mindaylight) return false;
return true;
}

/**
 * life rises by 8 per call up to 255, so a cell reaches full size after 32 frames.
 */
public void display(){

 if (record)
   dxf.setLayer(sunhours);

   PVector vr=l2r(center);
            life+=8;
            if(life>255){
            life=255;}
pushMatrix();
    // Interpolates the vertical offset from 0 to the final y as life grows, so cells move into
    // place while growing.
    float lifezoff=map(life,0,255,0,vr.y);
   // DXF frames use raw model coordinates rather than the animated Processing-axis position.
   if (record)  
   translate(center.x,center.y,center.z);
else
 translate(vr.x, lifezoff,vr.z );

    if(ecode==Candidate) {
                stroke(255.0F, 0.0F, 0.0F);
                fill(getShadeColor(sunhours,life));
            } else {
noStroke();
                fill(getShadeColor(sunhours,life));
                
            }

            // Box size grows from 10% to 100% of the cube edge, for example life 128 gives about
            // 11 for a 20 cube.
            float sizezoff=map(life,0,255,csize.z*0.1F,csize.z);
            // Full life gives a shaded box, 241 to 254 a baby-coloured box, and lower values a
            // translucent sphere, or a box while the mouse is held.
            if(life>254){
               box(sizezoff);
}else{
           if(life>240){
            fill(babyColor); box(sizezoff);
}else{
        if(mousePressed){
            box(sizezoff);}
         else{
            fill(babyColor,60.0F);
                sphere(sizezoff/2);
                
                }
                
            }
}
  popMatrix();
  
            }
    
         
} //cell class

  /**
   * Largest square size that fits nx by ny squares in the window.
   */
  public int getgridsize() {
    return min(width / nx, height / ny);
}

/**
 * Flat top-down map of the cloud and built units, shown before induction starts.
 */
public void drawSeed(){
   int grid = getgridsize();

    textFont(font);
    textAlign(LEFT, TOP);
    for (int i = 0; i < nx; i++) {
        for (int j = 0; j < ny; j++) {
            // Each of the nz layers redraws the same square, black when empty and faint white
            // where the cloud has a point, so later layers paint over earlier ones.
            for(int k=0;k<nz;k++){
            fill(0);
            stroke(255);
            if(mesh[i][j][k]>0)fill(255,10.0F);
            rect(i * grid, j * grid, grid, grid);
            }
        }
    }
    stroke(0);
    for(int i=0;i<unitlist.size();i++) {
        SGCell p = (SGCell) unitlist.get(i);
// Flips y so larger grid y is drawn higher, for example ny 30 and y 1 give row 29.
int  candx = grid * p.cell.x ;
int  candy =  grid * (ny - p.cell.y);
        fill(cellColor);
        rect(candx,candy, grid , grid);
        
    }
}

/**
 * Line i sets one value from its first token: 0 connectSet, 1 mindaylight, 2 nx, 3 ny, 4 nz, 5
 * nunits, 6 delta; later lines are ignored and missing ones keep the defaults.
 */
public void readsetting(){
  String[] lines=loadStrings("setting.txt");
  println("setting text "+lines.length+" lines");
  for (int i = 0; i < lines.length; i++) {

String[] p=splitTokens(lines[i],", \t");  
 if(i==0){
  if(p.length>0)connectSet=parseInt(p[0]);
 }else
 if(i==1){
  if(p.length>0)mindaylight=parseInt(p[0]);
 }
 else if(i==2){
  if(p.length>0)nx=parseInt(p[0]);
 }else if(i==3){
  if(p.length>0)ny=parseInt(p[0]);
 }else if(i==4){
  if(p.length>0)nz=parseInt(p[0]);
 }else if(i==5){
  if(p.length>0)nunits=parseInt(p[0]);
 }else if(i==6){
  if(p.length>0)delta=parseFloat(p[0]);
 }




}

    println("connectSet "+connectSet);
    println("mindaylight "+mindaylight);
    println("nx "+" " + nx);
    println("ny "+" " + ny);
 println("nz "+" " + nz);
    println("nunits" + "  " + nunits);
    println("delta" + "  " + delta);

}

/**
 * Hourly sun directions in model axes with z up; negative z means below the horizon. Slots 0 to 23
 * are filled, and every loop reads only those.
 */
PVector [] solar =new PVector[25];

/**
 * Fixed table, so shading always follows the same 24 sun positions.
 */
public void SetSolarSettings(){
                solar[0]=new PVector(0.018500848F,0.054000247F,-0.9983695F);
                solar[1]=new PVector(0.12164531F,0.075378135F,-0.9897073F);
                solar[2]=new PVector(0.31978872F,0.07835993F,-0.944243F);
                solar[3]=new PVector(0.5732345F,0.028004516F,-0.8189127F);
                solar[4]=new PVector(0.78668714F,-0.07896056F,-0.6122815F);
                solar[5]=new PVector(0.8994146F,-0.21552639F,-0.38026533F);
                solar[6]=new PVector(0.91910625F,-0.35775292F,-0.1650957F);
                solar[7]=new PVector(0.86833596F,-0.49517193F,0.028239213F);
                solar[8]=new PVector(0.7573988F,-0.6195296F,0.20622846F);
                solar[9]=new PVector(0.5912686F,-0.7181693F,0.3669256F);
                solar[10]=new PVector(0.38354695F,-0.77971464F,0.49491087F);
                solar[11]=new PVector(0.1569964F,-0.80604994F,0.570645F);
                solar[12]=new PVector(-0.07278178F,-0.8093994F,0.582731F);
                solar[13]=new PVector(-0.30151F,-0.7928574F,0.52959305F);
                solar[14]=new PVector(-0.51879627F,-0.7453156F,0.41875422F);
                solar[15]=new PVector(-0.7024668F,-0.6594439F,0.26772028F);
                solar[16]=new PVector(-0.8344235F,-0.54285914F,0.09508611F);
                solar[17]=new PVector(-0.9078512F,-0.40906605F,-0.09203865F);
                solar[18]=new PVector(-0.9160558F,-0.26776513F,-0.2985692F);
                solar[19]=new PVector(-0.84030926F,-0.1272212F,-0.5269678F);
                solar[20]=new PVector(-0.6611209F,-0.005727962F,-0.7502575F);
                solar[21]=new PVector(-0.4108033F,0.067137934F,-0.90924865F);
                solar[22]=new PVector(-0.1836666F,0.0809348F,-0.97965103F);
                solar[23]=new PVector(-0.046179194F,0.060829252F,-0.9970794F);


}
/**
 * Draws each sun direction as a line of length depth from the origin, ending in a box shaded by
 * hour.
 */
public void DebugSolarPosition(){      
         for(int i=0;i<24;i++){    
              stroke(255.0F,255.0F,255.0F,70.0F);
PVector p=l2r(solar[i]);
line(0.0F,0.0F,0.0F, p.x*depth ,p.y*depth ,p.z*depth );

              noStroke();
              pushMatrix();
              translate(p.x*depth ,p.y*depth ,p.z*depth );
fill(135+i*5);
box(20);
            popMatrix();
    
            }
}



/**
 * Mode 0 limits the height searched to zmax + fz; other modes search the whole grid. Returns 0
 * when no free cell exists.
 */
public int StepInduction() {
    println("StepInduction()");

    iVector3 p;

    if(connectMode == 0) {
        p=grids.GetNewCell( nx,ny,min(nz,zmax+fz) );
    } else {
        p=grids.GetNewCell();
    }
   if(p==null) return 0; // nothing to try this frame
   return StepInduction(p);
}
/**
 * Tests p as a candidate and keeps it only if shading leaves it and every unit with enough sun.
 * Returns 1 when built and 0 otherwise.
 */
public int StepInduction(iVector3 p) {
    println("StepInduction(p)");
    candidate = new SGCell(p);
    candidate.ecode = Candidate;
            UpdateSunshadow(candidate);
        if(IsSunshiny(candidate)) {

            candidate.ecode = Build;
             unitlist.add(candidate);
            // Marks the cell built so isAvailable never offers it again.
            grids.set(p, (byte)1); // set build cell matrix 

            return 1;

          } else {
                candidate.ecode = Null;
            }

    return 0; // fail candidate
}

/**
 * True once the unit count reaches nunits, which stops further induction steps.
 */
public boolean isFinish(){
    if(unitlist.size()<nunits){
      println("units, nunits\t"+unitlist.size()+"\t"+nunits);
         return false;
    }
   println("finish");
   return true;
}



/**
 * Treats p as the vector from a shaded cell to an occluder and r as the sun direction. The ray
 * hits when the occluder lies sunward (a > 0) and its perpendicular distance is under cr.
 */
public boolean IsCrossRay(PVector p, PVector r, double cr) {
    // intersection of a ray and a circle
    r.normalize();
    float a = r.dot(p);

    if(a > 0) { //    facing
        // Perpendicular offset: with r (0,0,1) and p (5,0,30), a is 30 and l is (5,0,0); a length
        // of 5 is under the default radius of 12, so the ray hits.
        PVector l = PVector.sub(p, PVector.mult(r, a)); // from center Circle
        if(l.mag() < cr) { //intersection
            return true;
        } else {
            return false;
        }
    } else { // blind side
        return false;
    }
}

/**
 * Recomputes every shade counter from scratch in four passes: reset, candidate shading units,
 * units shading the candidate, and units shading each other. The last pass costs time quadratic in
 * the unit count.
 */
public int UpdateSunshadow(SGCell p) { //Investigate shadow from House, Building, etc

    println("UpdateSunshadow()");
    // Reset clears counts left by earlier candidates, including rejected ones.
    for(int i=0;i<unitlist.size();i++) { //preset value
        SGCell c = (SGCell) unitlist.get(i);
        if(c!=null) {
            for(int j=0;j<24;j++) {
                if(solar[j].get().z > 0.0F) {
                    c.sunshadow[j] = 0;
                } else {
                    c.sunshadow[j] = 1;
                }
            }
            unitlist.set(i, c);
        }
    }

    // Vector from unit to candidate, tested with the candidate's radius, adds a shaded hour to
    // each unit the candidate blocks.
    for(int i=0;i<unitlist.size();i++) { //Check cells that candidate cell interfere suinshine
        SGCell c = (SGCell) unitlist.get(i);
        if(c!= null) {
            PVector v=PVector.sub(p.center.get(), c.center.get());
            for(int j=0;j<24;j++) {
                PVector s=solar[j];
                if(s.z < 0.0F)continue; //under ground
                if( IsCrossRay(v,s, p.radius) ) {
                    c.sunshadow[j]++;
                }
            }
            unitlist.set(i, c);
        }
    }

    // Reverse direction, using each unit's radius, counts the hours the candidate loses.
    for(int i=0;i<unitlist.size();i++) { //Check cells that shade the candidate cell
        SGCell c = (SGCell) unitlist.get(i);
        if(c != null) {
            PVector v=PVector.sub(c.center.get(), p.center.get());
            for(int j=0;j<24;j++) {
                PVector s=solar[j];
                if(s.z < 0.0F)continue; //under ground
                if( IsCrossRay(v ,s, c.radius) ) {
                    p.sunshadow[j]++;
                }
            }
        }
    }

    // Every ordered pair is checked once, with unit i as the occluder of unit j.
    for(int i=0;i<unitlist.size();i++) {
        SGCell c = (SGCell) unitlist.get(i);
        if(c != null) {
            for(int j=0;j<unitlist.size();j++) {
                if(i == j)continue;
                SGCell t = (SGCell) unitlist.get(j);
                if(t != null) {
                    PVector v = PVector.sub(c.center.get(), t.center.get()); //enable get() clone
                    for(int k=0;k<24;k++) {
                        PVector s=solar[k];
                        if(s.z < 0.0F)continue;
                        if( IsCrossRay(v, s, c.radius) ) {
                            t.sunshadow[k]++;
                        }
                    }
                    unitlist.set(j, t); //put back
                }
            }
        }
    }
    return 0;

}

/**
 * Checks the candidate first, then stops at the first unit below mindaylight; each check also
 * refreshes that cell's sunhours.
 */
public boolean IsSunshiny(SGCell p) {
    if(!p.isSunshiny()) {
        return false; //candidate dont satisfy minimum sunshine hours
    }
    for(int i=0;i<unitlist.size();i++) { //all shpnes
        SGCell s = (SGCell) unitlist.get(i);
        if(s != null && !s.isSunshiny()) {
            return false; //not satisfy minimum sunshine hours
        }
    }
    return true;
}
/**
 * Colour mode maps 0 to 8 lit hours onto hue 0 to 120, so 4 hours gives hue 60. Gradation mode
 * keeps cellColor's hue and maps hours onto brightness 20 to 100, so 4 gives 60. More than 8 hours
 * is white, and alpha is the cell's life.
 */
public int getShadeColor(int sunhours,int alpha) {
if(colorful.check){
    if(sunhours > 8) {
                return color(0, 0, 100,alpha);
            } else {
                return color(map(sunhours, 0.0F, 8.0F, 0.0F, 120.0F), 50.0F, 100.0F,alpha);
            }

}else{
            if(sunhours > 8) {
                return color(0, 0, 100,alpha);
            } else {
                return color(hue(cellColor), saturation(cellColor), map(sunhours, 0.0F, 8.0F, 20,100),alpha);
            }
}
        
    }


 /**
  * Starts the sketch full screen in present mode with the given background and stop-button
  * colours.
  */
 static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "--present","--bgcolor=#666666", "--stop-color=#cccccc", "neo_SUNGOD_CITY_cloud" };
      PApplet.main(appletArgs);
  }
}
