/*
 * Loads sprite-region rows and nested animation frame tables from one data stream and loads images
 * from a second stream, either all at once or only those a chosen group of frames uses. drawFrame
 * decodes a packed frame id into frameTable indices and draws each referenced region around a
 * centre point. loadData also turns the layout rows into screen rectangles stored under packed
 * keys, which the UI uses to place its MovingSprite panels. A stack of UI states (4 to 7) decides
 * which branch updateState runs for input and which layers render draws. loadData must run before
 * any image loading or drawing, because both index frameTable and spriteInfo.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{        
    
    /**
     * Indexed by the image id each stream record carries; entries stay null until loaded and
     * unloadSpecialImages sets some back to null.
     */
    private static Image[]             images;//所有图片
    /**
     * drawFrame reads a row as image index, source x, y, width, height and an optional transform
     * at index 5; rows whose first value is negative are not drawn, and loadData reads them as
     * layout rows instead, with width at 4 and height at 5.
     */
    private static short[][]           spriteInfo;//所有子图像的区域定义
    /**
     * Indexed [id][state][frame]; each innermost array is a flat run of triples: spriteInfo row, x
     * offset, y offset from the frame centre.
     */
    private static short[][][][]       frameTable;  //动画定义
    /**
     * The key is actually the decimal string of the packed int, and each int[5] is {first value of
     * the layout row, left, top, width, height} on the 240x320 screen.
     */
    private static Hashtable           spriteGroups;//所有的图片组(key=(id<<16)|(state<<8)|frame, 数据=int[n][5])
    /**
     * Same {unused, x, y, w, h} shape as the layout rectangles; drawFrameAt and fillBox read only
     * indices 1 to 4, so this covers the whole 240x320 screen.
     */
    private static int[]               screenBounds = new int[] {0,0,0,240,320};
  
    
    //UI状态(栈顶为当前状态)
    private static int                 currentState;
    /**
     * Slots 0..stackTop are live; render draws them bottom to top, so a higher state paints over
     * the ones below it.
     */
    private static int[]               stateStack=new int[15];//状态集(堆栈)
    private static int                 stackTop=-1;  
    
    private static GunTurret              player;//玩家引用 
    /**
     * Health-bar animation counter, shared by all three health bands and wrapped at a different
     * length in each.
     */
    private static byte                    animStep;//动画帧
    /**
     * Row 0 and row 1 are two digit styles; the column is the digit 0 to 9, and drawNumber picks
     * the row by its type argument.
     */
    private static int[][] digitFrames = new int[][] {{0x10201, 0x10202, 0x10203, 0x10204, 0x10205, 0x10206, 0x10207, 0x10208, 0x10209, 0x1020A}, {0x1020B, 0x1020C, 0x1020D, 0x1020E, 0x1020F, 0x10210, 0x10211, 0x10212, 0x10213, 0x10214}};
    
    
    /**
     * The first constructor argument equals the drawComponent case that draws the frame group
     * passed second, e.g. id 2 with 0x10200 matches case 2.
     */
    private static MovingSprite       topPanel = new MovingSprite(0,0x10000,null);
    private static MovingSprite    barPanel = new MovingSprite(2,0x10200,null);
    private static MovingSprite    midPanel = new MovingSprite(4,0x10400,null);
    private static MovingSprite footerPanel = new MovingSprite(1,0x10100,null);
    private static MovingSprite         fxPanel = new MovingSprite(3,0x10300,null);
    private static MovingSprite      menuPanel = new MovingSprite(8,0x10402,null);
    private static MovingSprite       hudPanel = new MovingSprite(9,0x10403,null);  
    /**
     * Scratch reference reassigned by many methods to a rectangle set from getSpriteEntries or
     * getPositions; read it only right after assigning it.
     */
    private static int[][]                               layout;//界面布局      
    /**
     * exitPending makes the next updateState pop the current state; exitConfirm shows the
     * return-to-main-menu prompt in state 5.
     */
    private static boolean                    exitPending,exitConfirm;//退出...     
    /**
     * inOptions and optionDone open and close the item option submenu in state 4; helpPending and
     * helpClosing do the same for the item description panel.
     */
    private static boolean               inOptions,optionDone, helpPending, helpClosing;
    
    
    private static Element[]                         menuItems;   
    /**
     * mainMenu lists the non-null inventory elements and optionMenu lists menuLabels;
     * drawComponent cases 4 and 8 draw them.
     */
    private static PagedList      mainMenu=new PagedList(0); 
    private static PagedList        optionMenu=new PagedList(1); 
    /**
     * Option indices 0, 1 and 2 pick the use, view and drop branches in updateState state 4.
     */
    private static final String[] menuLabels=new String[]{"S\u1eed d\u1ee5ng", "Xem", "lo\u1ea1i b\u1ecf"};
    
    /**
     * helpOpen shows the scrolling help text in state 5; helpScroll is that text's top y,
     * restarted at 320 (the bottom edge of the screen).
     */
    private static boolean              helpOpen;private static short               helpScroll;
    
        
    /**
     * Pause-menu selection; keys 2 and 1 move it, wrapping through 0..2.
     */
    private static int   menuCursor;        
    /**
     * The two panels of the reward screen (state 6), drawn by drawComponent cases 10 and 11.
     */
    private static MovingSprite cancelPanel=new MovingSprite(10,0x10900,null),   okPanel=new MovingSprite(11,0x10800,null);
    /**
     * confirmOpen lets state 6 accept the confirm key; confirmPending makes the following update
     * pop that state.
     */
    private static boolean                  confirmPending,confirmOpen;  
    /**
     * Gates drawPanels; nothing in this class changes it.
     */
    public static boolean ready=true;
    private static MovingSprite infoPanel,statusPanel,listPanel,iconPanel;
    /**
     * Frame groups from which initPanels takes the starting rectangles of the info, status and
     * list panels.
     */
    private static int infoLayoutId=0x20200,statusLayoutId=0x20300,menuLayoutId=0x20400;
    static 
    {
        // rebuildMenu gives mainMenu nine cell rectangles, so it takes input on both axes;
        // optionMenu gets a single column of three labels.
        mainMenu.verticalInput=true;mainMenu.horizontalInput=true;mainMenu.bounded=true;mainMenu.drawEmpty=true;
        optionMenu.verticalInput=true;
        String[] pauseLabels=new String[]{"Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", "M\u1edf \u00e2m thanh", "Tr\u1ee3 gi\u00fap",
                "Tr\u1edf l\u1ea1i m\u1ee5c l\u1ee5c"};
        new PagedList(2);
    } 
    
    /**
     * Stream layout: a count of spriteInfo rows, each as a length then that many shorts, then
     * frameTable with the same length prefix at every nesting level.
     */
    public static void loadData()
    {
         //1、读取数据
      String readInfo="ud";
      // A read failure only prints a message; the code below then runs on whatever arrays were
      // filled.
      try
      {
        DataInputStream dis=Game.openStream(readInfo);

        //子图像信息
        spriteInfo=new short[dis.readShort()][];
        for(int i=0;i<spriteInfo.length;i++)
        {
            spriteInfo[i]=new short[dis.readShort()];
            for(int j=0;j<spriteInfo[i].length;j++)
                spriteInfo[i][j]=dis.readShort();
        }

        frameTable=new short[dis.readShort()][][][];
        for (int i=0;i<frameTable.length; i++)
        {
           frameTable[i]=new short[dis.readShort()][][];
           for (int j=0;j<frameTable[i].length; j++)
           {
               frameTable[i][j]=new short[dis.readShort()][];
               for(int k=0;k<frameTable[i][j].length;k++)
               {
                  frameTable[i][j][k]=new short[dis.readShort()];
                  for (int l=0; l<frameTable[i][j][k].length;l++)
                      frameTable[i][j][k][l]=dis.readShort();                     
               }
            }
        }
        dis.close();

      }
      catch(Exception e)
      {
         //进行错误处理
         System.out.println("readDataInfo()");      
      }

      
      // Marks every stack slot and the current state as empty (-1).
      currentState=-1;
      for(int i=stateStack.length-1;i>=0;i--)stateStack[i]=-1;
      //1、封装子图像 和 Rect 的关系
      spriteGroups=new Hashtable();

      // Maps row index, as a string, to the row itself, but only for rows whose first value is
      // negative; these rows are the layout rectangles.
      Hashtable hash=new Hashtable();
      for(int i=0;i<spriteInfo.length;i++)
      {
          if(spriteInfo[i][0]<0)
          {
              hash.put(String.valueOf(i),spriteInfo[i]);
          }
      }
      
      // With no layout rows, spriteGroups stays empty and getSpriteEntries returns null for every
      // key.
      if(hash.size()==0)return;
      

      //    2、封装帧
      short[] sRect=null;
      int image,w,h,centerX,centerY;
      int[]   rect;
      int[][] data;
      String  key;
      for(int id=0;id<frameTable.length;id++)
      {
          for(int state=0;state<frameTable[id].length;state++)
          {
              for(int frame=0;frame<frameTable[id][state].length;frame++)
              {
                  Vector subImgsRects=new Vector();
                  // Each triple is (spriteInfo row, centre x, centre y); zero triples are raised
                  // to one so the first entry is still checked.
                  int subLen=frameTable[id][state][frame].length/3;

                  subLen=(subLen==0)?1:subLen;
                  
                  for(int subIndex=0; subIndex < subLen; subIndex++)
                  {
                      key = String.valueOf(frameTable[id][state][frame][subIndex * 3]);
                      if( hash.containsKey(key)!=false)
                      {
                          sRect=(short[])hash.get(key);
                          image=sRect[0];
                          w=sRect[4];
                          h=sRect[5];
                          centerX=frameTable[id][state][frame][subIndex*3+1];
                          centerY=frameTable[id][state][frame][subIndex*3+2];
                          // Turns a centre relative to the screen middle into a top-left corner on
                          // 240x320: w=40, h=20, centre (0,-100) gives left 0-20+120=100 and top
                          // -100-10+160=50.
                          rect=new int[]{image,centerX-(w>>1)+120,centerY-(h>>1)+160,w,h};
                          subImgsRects.addElement(rect);
                      }                       
                  }

                  // Frames whose triples name no layout row get no entry, so a lookup for them
                  // returns null.
                  if(subImgsRects.size() != 0)
                  {
                         data=new int[subImgsRects.size()][];
                         for(int j=0,k=0; j<data.length; j++,k++)
                         {
                             data[j]=(int[])subImgsRects.elementAt(k);
                         }
                         // Packs id into bits 16 and up, state into bits 8-15 and frame into bits
                         // 0-7; id 2, state 0, frame 0 becomes 0x20000, stored as "131072".
                         spriteGroups.put(String.valueOf((id<<16)|(state<<8)|frame),data );
                  }
              }
          }
      }  
      }        
      /**
       * Stream layout: array size, record count, then per record an image id (short), a byte
       * length (int) and encoded image bytes; the whole read is skipped once images exists.
       */
      public static void loadImages()
      {
          //1、读取图片信息
    	  String picName = "ur";
          
          if(images==null)
          {
              try
              {
                  DataInputStream dis=Game.openStream(picName);
                  //图像列表
                  images=new Image[dis.readShort()];
                  byte[]    pixelData;
                  short     id;
                  
                  // Order does not matter because each record names its own slot.
                  for(int i=dis.readShort()-1;i>=0;i--)
                  {
                      id=dis.readShort();
                      pixelData=new byte[dis.readInt()];
                      dis.readFully(pixelData);
                      images[id]=Image.createImage(pixelData,0,pixelData.length);
                  }
                  
                  dis.close();
              }
              catch(Exception e)
              {
                    //进行错误处理
                  System.out.println("readPicInfo()");
              }
          }
      }

      public static void loadAllImages() 
      {
          // -1 at every level matches all frames, so every still-null image that any frame
          // references gets loaded.
          loadImagesFor(-1,-1,-1);  // -1表示全选
      }

      /**
       * Nulls every image used by frameTable[6][0]; the loops act only when frameID is 6 and
       * stateID is 0, and layout rows (negative first value) are skipped by the >= 0 test.
       */
      public static void unloadSpecialImages() {
          // 释放 frameTable[6][0] 各帧使用的图像
          for (int frameID = 0; frameID < frameTable.length; frameID++)
          {
              if (frameID != 6)
                  continue;

              for (int stateID = 0; stateID < frameTable[frameID].length; stateID++)
              {
                  if (stateID != 0)
                      continue;

                  for (int frameIndex = 0; frameIndex < frameTable[frameID][stateID].length; frameIndex++)
                  {
                      for (int i = 0; i < frameTable[frameID][stateID][frameIndex].length; i += 3)
                      {
                          int subImgID = frameTable[frameID][stateID][frameIndex][i];
                          subImgID = spriteInfo[subImgID][0];
                          if (subImgID >= 0 && images[subImgID] != null)
                          {
                              images[subImgID] = null;
                          }
                      }
                  }
              }
          }
      }
        public static void loadSpecialImages() 
        {
            // 加载特定的 frameTable 图像
            loadImagesFor(6, 1, -1); // 指定要加载的 frameTable 参数
        }

        /**
         * Gathers image ids for frames matching id and state, where -1 matches any value, and
         * reads only those from the image stream; images must already be allocated by loadImages.
         */
        private static void loadImagesFor(int id, int state, int frame)
        {
            // Holds one-element int arrays because a Vector stores only objects; an id may be
            // added more than once, which the linear search in loadImagesFromFile tolerates.
            Vector usedImageIds = new Vector();
            int frameID, subImgID;

            // 获取特定帧中使用的所有未加载图像 ID
            for (frameID = 0; frameID < frameTable.length; frameID++)
            {
                if (frameID != id && id != -1)
                    continue; // 如果不是目标帧，跳过

                for (int stateID = 0; stateID < frameTable[frameID].length; stateID++)
                {
                    if (stateID != state && state != -1)
                        continue; // 如果不是目标状态，跳过

                    for (int frameIndex = 0; frameIndex < frameTable[frameID][stateID].length; frameIndex++)
                    {
                        for (int i = 0; i < frameTable[frameID][stateID][frameIndex].length; i += 3)
                        {
                            subImgID = frameTable[frameID][stateID][frameIndex][i];
                            subImgID = spriteInfo[subImgID][0];
                            // Skips layout rows and images already in memory, so a repeat call
                            // reads no image bytes again.
                            if (subImgID >= 0 && images[subImgID] == null) // 如果图像没有加载
                            {
                                usedImageIds.addElement(new int[] { subImgID });
                            }
                        }
                    }
                }
            }
           

            // 将 Vector 转换为 int 数组
            int[] imageIds = new int[usedImageIds.size()];
            for (int i = 0; i < imageIds.length; i++) {
                imageIds[i] = ((int[]) usedImageIds.elementAt(i))[0];
            }
           

            // An empty id array still walks the whole stream but loads nothing.
            loadImagesFromFile("ur", imageIds); // 加载指定图像到内存
        }

        /**
         * Walks the same record format as loadImages; a null imageIds loads every record,
         * otherwise only the listed ids that are still null.
         */
        private static void loadImagesFromFile(String picName, int[] imageIds)
        {
            try
            {
                DataInputStream dis = Game.openStream(picName);

                // The array-size header is read and dropped, since images is already sized.
                dis.readShort();
                int imageID, imgLen;
                int j, state;
                short count = dis.readShort();
              

                for (state = 0; state < count; state++)
                {
                    imageID = dis.readShort();
                    imgLen = dis.readInt();
                    boolean needLoad = false;
                    
                    if (imageIds != null) {
                        for (j = 0; j < imageIds.length; j++) {
                            if (imageIds[j] == imageID) {
                                needLoad = true;
                                break;
                            }
                        }
                    } else {
                        needLoad = true; // 如果 imageIds 为 null，则加载所有图像
                    }

                    // Reduces to needLoad with a still-empty slot, so an image already in memory
                    // is not decoded again.
                    if (needLoad && (!needLoad || images[imageID] == null))
                    {
                        byte[] pixelData = new byte[imgLen];
                        dis.readFully(pixelData);
                        images[imageID] = Image.createImage(pixelData, 0, pixelData.length);
                        pixelData = null;
                    }
                    else
                    {
                        // Skipping the byte count keeps the stream aligned on the next record
                        // header; any exception ends loading with no message.
                        dis.skip(imgLen); // 跳过图像数据
                    }
                }

                dis.close();
            }
            catch (Exception e)
            {
                // 错误处理
            }
        }

    

      //meta Data
      public static int[][] getSpriteEntries(int frameID){return (int[][])spriteGroups.get(String.valueOf(frameID));}      
    
      //绘图 x y 是中点
      public static void drawFrame(Graphics g,int frameID,int x,int y)
      {  

        // Splits the packed id with 8-bit masks: 0x10402 gives id 1, state 4, frame 2.
        int id = (frameID >> 16) & 0xFF;
        int state = (frameID >> 8) & 0xFF;
        int frameIndex = (frameID & 0xFF);
          
        
        
            //1、获取子图像数据
            short[] subImgRect=null;
            short[] subImgsRects = frameTable[id][state][frameIndex];
        
            //2、绘子图像
            short subImgID;
            
            short rotate;
            short x_offset;
            short y_offset;

            // i moves three shorts per region: the row read here and the two offsets read below.
            for(int i = 0; i < subImgsRects.length; )
            {
                subImgID = subImgsRects[i++];

                /*mainImageIndex x y w h [transform]*/
                subImgRect = spriteInfo[subImgID];

                // Layout rows have nothing to draw; advancing past their two offsets keeps i on
                // the next triple.
                if (subImgRect[0] < 0) 
                {
                    i += 2;
                    continue;
                } 
                rotate = subImgRect.length > 5 ? subImgRect[5] : 0;
                
                x_offset = subImgsRects[i++];
                y_offset = subImgsRects[i++];
                
                // Logs which frame used an image that is still null, then still calls drawRegion.
                if (images[subImgRect[0]] == null)
                 {
                    System.out.println("UI image=null! subImgID=" + subImgID);
                    System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frameIndex);
                }
                
                // Offsets are from the centre, and half the region size is subtracted so the
                // region's own centre lands there: x=120, offset 10, width 30 gives left 115.
                Game.drawRegion(g, images[subImgRect[0]], subImgRect[1],subImgRect[2], subImgRect[3],subImgRect[4],
                                    (x +  x_offset - (subImgRect[3] >> 1)),(y +   y_offset -  (subImgRect[4] >> 1)),Graphics.LEFT|Graphics.TOP,rotate);
            }
      }

      //绘图接口
      public static void drawFrameAt(Graphics g,int frameID,int[] bounds) {drawFrame(g,frameID,bounds[1]+(bounds[3]>>1),bounds[2]+(bounds[4]>>1));}        
      /**
       * The centre of screenBounds is (120,160), the same origin loadData used, so group
       * rectangles line up with frames drawn here.
       */
      public static void drawFullScreen(Graphics g,int frameID){drawFrameAt(g,frameID,screenBounds);}
          
      
      
      /**
       * Right-aligns the text at the bottom right of bounds, 5 pixels per character, clipped to
       * bounds; digit d draws frame 256+d (id 0, state 1, frame d) and '~' (126) draws frame 266,
       * e.g. "12" in x=10, w=40 starts at 40.
       */
      private static void drawScoreBox(Graphics g, String text, int bounds[], int anchor) {
         int width = text.length() * 5;
         int drawX = (bounds[1] + bounds[3] - width);
         int drawY = (bounds[2] + bounds[4] - 7);
         Game.setClip(g, bounds[1], bounds[2], bounds[3], bounds[4], true);
         for (int i = 0; i < text.length(); i++) 
         {
            int idx;
            switch (idx=text.charAt(i)) 
            {
               case 126:
                   idx = 1+3+6;
                  break;
               default:
                  idx = idx - '0';
                  break;
            }

            drawFrame(g, 256+idx, drawX, drawY);
            drawX+=5;
         }
         Game.resetClip(g);
      }
      
      /**
       * anchor values are sums of Graphics constants (3 centre, 6 left-middle, 10 right-middle, 17
       * top-centre, 20 top-left, 24 top-right, 33 bottom-centre, 36 bottom-left, 40 bottom-right,
       * 65 centre plus UiText.baselineOffset) and pick only a point; any other value leaves it at
       * (0,0).
       */
      private static void drawLabel(Graphics g,String text,int bounds[],int anchor,int shadowColor)
      {
          if(text!=null)
          {
              int[] pos = new int[2];
           
              switch(anchor) {
                 case 3:
                    pos[0] = bounds[1] + (bounds[3] >> 1);
                    pos[1] = bounds[2] + (bounds[4] >> 1);
                    break;
                 case 6:
                    pos[0] = bounds[1];
                    pos[1] = bounds[2] + (bounds[4] >> 1);
                    break;
                 case 10:
                    pos[0] = bounds[1] + bounds[3];
                    pos[1] = bounds[2] + (bounds[4] >> 1);
                    break;
                 case 17:
                    pos[0] = bounds[1] + (bounds[3] >> 1);
                    pos[1] = bounds[2];
                    break;
                 case 20:
                    pos[0] = bounds[1];
                    pos[1] = bounds[2];
                    break;
                 case 24:
                    pos[0] = bounds[1] + bounds[3];
                    pos[1] = bounds[2];
                    break;
                 case 33:
                    pos[0] = bounds[1] + (bounds[3] >> 1);
                    pos[1] = bounds[2] + bounds[4];
                    break;
                 case 36:
                    pos[0] = bounds[1];
                    pos[1] = bounds[2] + bounds[4];
                    break;
                 case 40:
                    pos[0] = bounds[1] + bounds[3];
                    pos[1] = bounds[2] + bounds[4];
                    break;
                 case 65:
                    pos[0] = bounds[1] + (bounds[3] >> 1);
                    pos[1] = bounds[2] + (bounds[4] >> 1)+UiText.baselineOffset;
                    break;
              }
              
              // The string is always drawn HCENTER|TOP, so moving up half the font height centres
              // it vertically on the chosen point.
              pos[1] -= (g.getFont().getHeight()>>1);
              
              // A negative shadowColor draws plain text; otherwise MathUtil draws it in the
              // current colour outlined with shadowColor.
              if(shadowColor<0)
                g.drawString(text, pos[0], pos[1], Graphics.HCENTER|Graphics.TOP);
              else
                MathUtil.drawOutlinedString(g, text, pos[0], pos[1], Graphics.HCENTER|Graphics.TOP, g.getColor(), shadowColor); 
          }
      }
      
      
      //面板设置
      public static void setPlayer(GunTurret p){player=p;}
            
      /**
       * Runs one frame of input for currentState; it returns 0 or 1 from state 4, 0 or 2 from
       * state 5, 0 or 1 from state 6, 0 from state 7 and -1 for any other state.
       */
      public static int updateState()
      {
          switch (currentState)
          {
          case 4:
              // All seven panels advance every update while the inventory screen is current.
              topPanel.update();barPanel.update();midPanel.update();footerPanel.update();fxPanel.update();menuPanel.update();hudPanel.update();
            
              // exitPending was set by the back key one update earlier, after the panels were sent
              // back toward their start rectangles.
              if(exitPending)
              {
                 popState();
                 Game.setScreen((byte)4);
                 exitPending=false;
              }
              else
              {
                  if(helpPending)
                  {
                      // Hiding waits one update after the close key so the panel's target change
                      // takes effect first.
                      if(helpClosing)
                      {//关闭...
                          helpClosing=false;helpPending=false;
                          MovingSprite.setVisible(hudPanel, false);MovingSprite.setActive(hudPanel, false);
                          return 0;                          
                      }
                      // Either key mask sends the description panel back to layout[13] and begins
                      // closing.
                      if(KeyState.isPressed(16512) ||KeyState.isPressed(40960))
                      {
                          layout=midPanel.getPositions();
                          KeyState.reset();
                          hudPanel.setTarget(layout[13],-1);
                          helpClosing=true;
                      } 
                      return 0;
                  }
                  else if(inOptions)
                  {
                      // Sends the option submenu back to its anchor rectangle and clears both
                      // flags, handing input back to the main grid.
                      if(optionDone)
                      {
                          layout=midPanel.getPositions();
                          menuPanel.setTarget(layout[11],-1);
                          inOptions=false;optionDone=false;
                          return 0;
                      }
                      if(KeyState.isPressed(40960))
                      {
                          KeyState.reset();
                          optionDone=true;
                      }  
                      else
                      {
                          // handleInput returning -1 is where an entry is chosen; optionMenu's
                          // cursor then picks use, view or drop for the element selected in
                          // mainMenu.
                          if(optionMenu.handleInput()==-1)
                          {
                              Element element=(Element)mainMenu.getSelected();
                              switch(optionMenu.getCursor())
                              {
                                 case 0:
                                 {
                                     // Use needs stat 0 above zero; types 14 and 15 select weapon
                                     // 1 and 2, and choosing the weapon already held leaves the
                                     // submenu open.
                                     if(element.getStat(0)>0)
                                     {
                                         if(element.getType()==14 ||  element.getType()==15)
                                         {
                                             byte weapon=1;
                                             if(element.getType()!=14) weapon=2;
                                             if(weapon!=GunTurret.weapon)
                                             {
                                                 Game.player.selectWeapon(weapon);
                                                 Game.player.action=0;
                                                 optionDone=true;
                                             }
                                            
                                         }
                                         else
                                         {
                                             // Other items are consumed, so the grid is rebuilt
                                             // because inventory slots may have changed.
                                             player.useItem(element);
                                             optionDone=true;
                                             rebuildMenu();
                                         }
                                     }
                                 }
                                 break;
                                 
                                 case 1: 
                                 {
                                     layout=midPanel.getPositions();
                                     // The description panel starts at layout[13] and moves toward
                                     // layout[14] with 40 as the second argument.
                                     hudPanel.setPosition(layout[13]);hudPanel.setParent(layout[13]);hudPanel.setTarget(layout[14],40);hudPanel.setBackground(layout[14]);                                       
                                     MovingSprite.setVisible(hudPanel, true);MovingSprite.setActive(hudPanel, true);
                                     helpPending=true; 
                                 } 
                                 break;
                                 
                                 case 2:
                                 {
                                     // Drop needs stat 1 above zero; the grid is rebuilt after the
                                     // slot is removed.
                                     if(element.getStat(1)>0)
                                     {
                                         GunTurret.removeSlot(element);
                                         rebuildMenu();
                                         optionDone=true;
                                     }
                                 }
                                 break;
                              } 
                          }
                      }
                      // While the submenu is open the main grid gets no input.
                      return 0;
                  }  
                  // Back sends midPanel and fxPanel to layout[9] and [7] of group 0x20000, the
                  // same rectangles pushState(4) starts them from.
                  if(KeyState.isPressed(40960)){KeyState.reset();exitPending=true;layout=getSpriteEntries(0x20000);midPanel.setTarget(layout[9],-1);fxPanel.setTarget(layout[7],-1);}
                  Element element;
                  if(mainMenu.handleInput()==-1)
                  {
                      if((element=(Element)mainMenu.getSelected())!=null)
                      {
                          // The option submenu is anchored at layout[11] and moves toward
                          // layout[12] with 30 as the second argument.
                          layout=midPanel.getPositions();menuPanel.setPosition(layout[11]);menuPanel.setBackground(layout[12]);menuPanel.setParent(layout[11]);menuPanel.setTarget(layout[12],30);
                      
                          MovingSprite.setVisible(menuPanel, true);MovingSprite.setActive(menuPanel, true);
                          inOptions=true;
                      }
                  }   
              }
              return 1;
          case 5:
                fxPanel.update();
                // Set by the resume choice or the back key on a previous update; this update pops
                // the pause state and returns 2.
                if(exitPending)
                {
                   exitPending=false;popState();Game.setScreen((byte)4);
                   return 2;
                }
                // The help text consumes all input until the back key closes it.
                if(helpOpen)
                {
                    if(KeyState.isPressed(40960)){KeyState.reset(); helpOpen=false;}
                    return 0;
                }
                // With the prompt open, key 4096 pops the pause state and calls Game.setScreen(2),
                // and key 40960 dismisses the prompt.
                if(exitConfirm)
                { //确定则返回主菜单
                    if(KeyState.isPressed(4096))
                    {KeyState.reset();
                       popState();
                       exitConfirm=false;
                       Game.setScreen((byte)2);
                    }
                    if(KeyState.isPressed(40960))
                    {KeyState.reset();
                        exitConfirm=false;
                    }  
                }
                if(KeyState.isPressed(40960)){KeyState.reset(); exitPending=true;}
                
                // Either confirm key acts on menuCursor: 0 resumes, 1 opens help starting at
                // y=320, 2 opens the return prompt.
                if( KeyState.isPressed(16512) || KeyState.isPressed(4096))
                {
                   switch(menuCursor)
                   {
                        case 0:
                            exitPending=true;
                        break;
                           
                        case 1:
                        {
                            helpOpen=true;
                            helpScroll=320;
                        }
                        break;
                           
                        case 2://退回
                        {
                            exitConfirm=true;
                        }
                        break;
                    }    
                }
                if(KeyState.isPressed(2)){KeyState.reset(); if(++menuCursor>2) menuCursor=0;}
                if(KeyState.isPressed(1)){KeyState.reset(); if(--menuCursor<0) menuCursor=2;}      
                // Once an exit starts, fxPanel is sent back to its start rectangle.
                if(exitPending){layout=getSpriteEntries(0x20000);fxPanel.setTarget(layout[7],-1);}
                return 0;
            
          // The first update only sets confirmOpen; a later 16512 press sends both panels out and
          // the update after that pops, so closing takes at least three updates.
          case 6:
                cancelPanel.update();okPanel.update();
                if(confirmPending)
                {
                    confirmPending=false;
                    popState();
                    return 1;
                } 
                if(confirmOpen)
                {
                    if(KeyState.isPressed(16512))
                    {KeyState.reset();
                        confirmOpen=false;confirmPending=true;
                        layout=getSpriteEntries(0x20100);okPanel.setTarget(layout[6],-1);
                        cancelPanel.setTarget(layout[3],-1);
                    }
                    return 0;
                } 
                else confirmOpen=true;
                return 0;
          // SubScreen advances every update until the back key pops the state and calls
          // Game.setScreen(4).
          case 7:
                SubScreen.scroll();
                if(KeyState.isPressed(40960)){KeyState.reset();popState();Game.setScreen((byte)4);}
             return 0;
          }         
          return -1;     
      }
      
    /**
     * Walks the stack bottom to top, so the pause menu (5) pushed over the inventory (4) paints
     * above it.
     */
    public static void render(Graphics g){
      for (int i =0; i<=stackTop; i++)
      {
         switch(stateStack[i])
         {
            case 4:    
              drawFullScreen(g,0x20000);
              topPanel.draw(g);barPanel.draw(g);footerPanel.draw(g); midPanel.draw(g);menuPanel.draw(g);hudPanel.draw(g);
                      
              Element element;
              // The selected item's name goes in white, without an outline, in layout[15].
              if((element=(Element)mainMenu.getSelected())!=null)
              {
                  layout=midPanel.getPositions();
                  g.setColor(0xFFFFFF);
                  drawLabel(g,element.getName(),layout[15], Graphics.HCENTER|Graphics.VCENTER , -1);
              }
              break;
           case 5:
              //绘制
              drawHelpScreen(g);
              break;
            case 6:
              cancelPanel.draw(g);okPanel.draw(g);
              // Rectangle 0 of cancelPanel shows frame 1024+rewardIcon (id 0, state 4); rectangles
              // 1 and 2 of okPanel hold a label and the quoted reward name with a black outline.
              layout=cancelPanel.getPositions();drawFrameAt(g,1024+Game.rewardIcon,layout[0]);
              layout=okPanel.getPositions();g.setColor(0xFFFF00);drawLabel(g,"Nh\u1eadn",layout[1], Graphics.HCENTER|Graphics.VCENTER , 0);
              g.setColor(0xFF0000); drawLabel(g,"\""+Game.rewardName+"\"",layout[2], Graphics.HCENTER|Graphics.VCENTER , 0);
              break;
            case 7:
              // fillBox clears the full screen before SubScreen draws.
              fillBox(g,screenBounds,0); SubScreen.render(g);
              break;
         }
      }
   }
  
    /**
     * A state already on the stack truncates the stack back to it instead of adding a copy, e.g.
     * stack [4,5] with 4 pushed gives stackTop 0; the per-state setup below runs either way.
     */
    public static void pushState(int newState)
    {
        // 如果堆栈中已有相同状态，则退回到该状态
        boolean stateRemoved = false;
        for (int i = 0; i <= stackTop; i++)
        {
            if (stateStack[i] == newState)
            {
                stateRemoved = true;
                stackTop = i; // 移除其上的状态
                currentState = stateStack[stackTop]; // 更新当前状态
                break;
            }
        }

        // 如果没有找到，压入新的当前状态
        if (!stateRemoved)
        {
            currentState = newState;
            stackTop++;
            stateStack[stackTop] = currentState;
        }
        
        switch(currentState){
            case 4:
                // midPanel and fxPanel start at layout[9] and [7] and move toward [10] and [8]
                // with 60 as the second argument.
                layout=getSpriteEntries(0x20000);
                midPanel.setPosition(layout[9]);fxPanel.setPosition(layout[7]);
                //中部库存面板 移动
                midPanel.setTarget(layout[10],60);fxPanel.setTarget(layout[8],60);
                // Any submenu or description panel left open from before is reset, hidden, without
                // a parent.
                menuPanel.setTarget(null,-1);menuPanel.setParent(null);MovingSprite.setVisible(menuPanel, false);MovingSprite.setActive(menuPanel, false);
                layout=menuPanel.getPositions();
                MovingSprite.setVisible(hudPanel, false);MovingSprite.setActive(hudPanel, false);
                hudPanel.setParent(null);
                // The three option labels are placed in menuPanel's rectangles 1 to 3, one label
                // per row.
                optionMenu.setItems(menuLabels,new int[][]{layout[1],layout[2],layout[3]}, 1, menuLabels.length);
                rebuildMenu();break;
            case 5: 
                break;
            case 6: 
                // okPanel goes from layout[4] toward [5] and cancelPanel from [1] toward [2], with
                // 80 and 70 as second arguments.
                layout=getSpriteEntries(0x20100); okPanel.setPosition(layout[4]);okPanel.setTarget(layout[5],80); 
                cancelPanel.setPosition(layout[1]);cancelPanel.setTarget(layout[2],70); 
                break;
            case 7: 
                // SubScreen gets the player and the full-screen rectangle on entry.
                SubScreen.setPlayer(player);SubScreen.setViewRect(screenBounds);
                break;
        }    
    }
      
      /**
       * Popping the last state sets currentState to -1, and stackTop is clamped at -1 so extra
       * pops are harmless.
       */
      private static void popState(){if(--stackTop>=0) currentState=stateStack[stackTop];else {currentState=-1; if(stackTop<-1)stackTop=-1;}}
   
      /**
       * Fills the rectangle in black, one pixel short on width and height, and restores the
       * caller's colour so text drawn next keeps it.
       */
      private static void fillBox(Graphics g, int[] rect, int color) 
      {
         int oldColor=g.getColor();
         g.setColor(0);
         g.fillRect(rect[1],rect[2],rect[3]-1,rect[4]-1);
         g.setColor(oldColor);
      }
      
      /**
       * Draws three digits (hundreds, tens, units), each shifted 10 pixels (type 0) or 11 (type 1)
       * in x from the last; 57 draws 0, 5, 7, and a negative part draws 0.
       */
      private static void drawNumber(int num,int[] anchor,Graphics g,int type) 
      {
          if(num/100<0)drawFrameAt(g,digitFrames[type][0],anchor);
          else drawFrameAt(g, digitFrames[type][num/100],anchor); 
          // Fresh arrays shift the x slot so the caller's anchor rectangle stays unchanged.
          int[] bounds1={anchor[0],anchor[1]+(type==0?10:11),anchor[2],anchor[3],anchor[4]};
          if(num%100<0) drawFrameAt(g, digitFrames[type][0],bounds1);
          else drawFrameAt(g,digitFrames[type][(num%100)/10],bounds1);
          int[] bounds2={bounds1[0],bounds1[1]+(type==0?10:11),bounds1[2],bounds1[3],bounds1[4]};
          if((num%10)<0) drawFrameAt(g, digitFrames[type][0],bounds2);
          else drawFrameAt(g, digitFrames[type][(num%10)],bounds2);
      }

      /**
       * Draws the panel whose component id was given to MovingSprite, centred at x, y; the case
       * numbers match the first constructor argument of each panel.
       */
      public static void drawComponent(Graphics g,int id,int x,int y,MovingSprite obj)
      {
          switch(id)
          {
              case 0: //体力栏
              {
                  drawFrame(g,0x10000,x,y);
                  if(Game.player!=null)
                  {
                      int[][] layouts=obj.getPositions();
                      int health=Game.player.stats[4];
                      int maxHealth=Game.player.stats[5];
                      animStep++;
                      // With maxHealth 90 the bands are health above 60 (9-frame animation), 31 to
                      // 60 (11 frames) and 30 or less (7 frames); the counter wraps at each band's
                      // length.
                      if(health>(maxHealth/3)<<1)
                      {
                          if(animStep>=9) animStep=0;
                          drawFrameAt(g,0x30000+animStep,layouts[1]);
                      }
                      else if(health>maxHealth/3)
                      {
                          if(animStep>=11) animStep=0;
                          drawFrameAt(g,0x30100+animStep,layouts[1]);
                      }
                      else
                      {
                          if(animStep>=7) animStep=0;
                          drawFrameAt(g,0x30200+animStep,layouts[1]);
                      }
                  }
              }
              break;
              case 1:
              {
                  drawFrame(g,0x10100,x,y);  
              }
              break;
              
              case 2:
              {
                  drawFullScreen(g,0x10200);
                  int[][] layouts=getSpriteEntries(0x10200);
                  // Ammo and clip counts are shown only for weapon 2; any other weapon shows
                  // zeros.
                  if( GunTurret.weapon==2)
                  {
                      drawNumber(GunTurret.ammo,layouts[1],g,1);
                      drawNumber(GunTurret.clip,layouts[0],g,0);
                  }
                  else
                  {
                      drawNumber(0,layouts[1],g,1);drawNumber(0,layouts[0],g,0);
                  }
              }
              break;
              
              case 3:
              {
                  int[][] layouts=obj.getPositions();
                  fillBox(g,layouts[1],0);
                  drawFrame(g,0x10300,x,y);
              }
              break;
              case 4: 
              {  
                  int[][] layouts=obj.getPositions();fillBox(g,layouts[1],0);
                  drawFrame(g,0x10400,x,y);
                  // The nine cell backgrounds use the same layout[2..10] rectangles that
                  // rebuildMenu hands to mainMenu.
                  for(int i=2;i<=10;i++) drawFrameAt(g,0x10401,layouts[i]);
                  mainMenu.draw(g);
              }
              break;
              
              case 5:
              {   
                  drawFullScreen(g,0x10500);
              }
              break;
              
              case 6: 
              {  
                  drawFrame(g,0x10600,x,y);
              }
              break;
              
              case 7:
              {
                  // The frame group comes from the sprite itself, so several panels can share this
                  // case with different groups.
                  drawFrame(g,MovingSprite.getGroup(obj),x,y);
              }
              break;
              
              case 8:
              {
                  fillBox(g,obj.getPositions()[0],0);
                  drawFrame(g,0x10402,x,y);
                  optionMenu.draw(g);
              }
              break;
              
              case 9:
              {
                  int[][] layouts=hudPanel.getPositions();
                  fillBox(g,layouts[0],0);
                  drawFrame(g,0x10403,x,y);
                  Element slot;
                  if((slot=(Element)mainMenu.getSelected())!=null)
                  {
                      int[] pos=layouts[1];
                      drawFrameAt(g, 1024+slot.getStat(4), pos);
                      // The icon is frame 1024+stat 4 and the text is the first description string
                      // for the element's type, wrapped inside layouts[2].
                      MathUtil.drawTextInRect(g, GameData.descriptions[slot.getType()][0], 0, layouts[2], Graphics.HCENTER|Graphics.TOP); 
                  }
              }
              break;
              
              case 10:
              {
                  drawFrameAt(g,0x10900,obj.getPositions()[0]);
              }
              break;
              
              case 11:
              {
                  drawFrameAt(g,0x10800,obj.getPositions()[0]);
              }
              break;
              default:
                // An unknown id prints this message and draws nothing.
                System.out.println("ERROR >> GameUIv2.drawComponent():没有相应的组件定义！");
          }
      }
      
      
      
      /**
       * Draws the selected row with highlight frame 0x10404 and black text; any other row gets
       * white text.
       */
      private static void drawSelectableText(Graphics g,boolean isSelected, int[] bounds, Object item)
      {
          g.setColor(0xFFFFFF);
          if(isSelected)
          {
              drawFrameAt(g,0x10404,bounds);
              g.setColor(0);
          }
          
          drawLabel(g,(String)item,bounds,Graphics.HCENTER|Graphics.VCENTER,-1);
      }
      
      /**
       * Same as drawSelectableText but with highlight frame 0x10301.
       */
      private static void drawFramedText(Graphics g,boolean isSelected, int[] bounds, Object item){
          g.setColor(0xFFFFFF);
          if(isSelected)
          {
              drawFrameAt(g,0x10301,bounds);
              g.setColor(0);
          }
          drawLabel(g,(String)item,bounds, Graphics.HCENTER|Graphics.VCENTER, -1);
      }
      
      /**
       * id selects the cell style: 0 is an inventory cell with icon 1280+stat 4 (state 5 of id 0)
       * and its count at the bottom right, 1 and 2 are text rows; a null item in style 0 draws
       * only the highlight.
       */
      public static void drawMenuItem(Graphics g,int id,boolean isSelected, int[] bounds, Object item,PagedList menu)
      {
          switch(id)
          {
              case 0:
              { 
                  if(isSelected) drawFrameAt(g,0x10405,bounds);
                  Element slot;
                  if((slot=(Element)item)!=null)
                  {
                      drawFrameAt(g,1280+slot.getStat(4),bounds);
                      drawScoreBox(g,slot.getCount()+"",bounds,Graphics.RIGHT|Graphics.BOTTOM);
                  }
              }
              break;
              
              case 1:
              { 
                drawSelectableText(g,isSelected,bounds,item);
              }
              break;
              
              case 2:
              { 
                drawFramedText(g,isSelected,bounds,item);
                break;
              }
              default:
          }  
      }
      
        
      /**
       * Packs the non-null inventory slots in order into menuItems, so gaps in GunTurret.inventory
       * vanish from the grid.
       */
      private static void rebuildMenu()
      {
          //1、清除菜单结构
          Vector itemList=new Vector();itemList.removeAllElements();
          Enumeration en;
          Element element;
          for(int i=0;i<GunTurret.inventory.length;i++)
          {
              if((element=GunTurret.inventory[i])!=null) itemList.addElement(element);
          }

          menuItems=new Element[itemList.size()];
          en=itemList.elements();
          int count=0;
          while(en.hasMoreElements())
          {
              element=(Element)en.nextElement();
              menuItems[count++]=element;
          }
     
          layout=midPanel.getPositions();
          // mainMenu gets the nine cell rectangles layout[2..10] of midPanel, the ones
          // drawComponent case 4 draws backgrounds into.
          mainMenu.setItems(menuItems,new int[][]{layout[2],layout[3],layout[4],layout[5],layout[6],layout[7],layout[8],layout[9],layout[10]}, 3, 3);
      }
      
      
      /**
       * Draws the pause menu; the local layout hides the field, so the field is left untouched
       * here.
       */
      private static void drawHelpScreen(Graphics g)
      {
          barPanel.draw(g);footerPanel.draw(g);
          int[][] layout=getSpriteEntries(0x10300);
          drawFullScreen(g,0x10300);
          // Each option i has a plain and a highlighted frame, 0x10301+2i and 0x10302+2i, drawn in
          // layout[i+1].
          for(int i=0;i<3;i++)
          {
              switch(i)
              {//选中项使用高亮图像
                case 0:
                    if(i==menuCursor) drawFrameAt(g,0x10302,layout[i+1]);
                    else drawFrameAt(g,0x10301,layout[i+1]);
                    break;
                case 1:
                    if(i==menuCursor) drawFrameAt(g,0x10304,layout[i+1]);
                    else drawFrameAt(g,0x10303,layout[i+1]);
                    break;
                case 2:
                    if(i==menuCursor) drawFrameAt(g,0x10306,layout[i+1]);
                    else drawFrameAt(g,0x10305,layout[i+1]);
                    break;
              }
          }
          if(helpOpen)
          {//帮助说明(滚动)
              g.setColor(0);
              g.fillRect(0,0,240,320);
              g.setColor(0xFFFFFF);  
              // drawWrappedText returns the text height; the text moves up 4 pixels per render and
              // restarts at 320 once helpScroll drops below -h-10, e.g. h=200 restarts after 133
              // renders.
              int h=MathUtil.drawWrappedText(g,"[H\u01b0\u1edbng d\u1eabn \u0111i\u1ec1u h\u00e0nh] 2,4,6,8, v\u00e0 c\u00e1c ph\u00edm m\u0169i t\u00ean b\u1ed1n di chuy\u1ec3n & tr\u00e1i softkey: tr\u00ecnh \u0111\u01a1n h\u1ec7 th\u1ed1ng, OK v\u00e0 5 ph\u00edm ho\u1eb7c ph\u00edm \u0111i\u1ec1u h\u01b0\u1edbng: b\u1eafn, b\u1eafn, OK - *: Thay th\u1ebf h\u1ed9p m\u1ef1c ph\u00edm 0: m\u1ee5c ti\u00eau chuy\u1ec3n \u0111\u1ed5i v\u00e0o c\u00e1c ph\u00edm m\u0169i t\u00ean ho\u1eb7c ph\u00edm 2,4,6,8: cu\u1ed9n g\u1ea7n h\u1ed9p nh\u1ea5p \u0111\u00fap v\u00e0o ph\u00edm m\u0169i t\u00ean ho\u1eb7c 2,4,6,8 ch\u00ednh: Leo l\u00ean c\u00e1c h\u1ed9p",helpScroll,5,5,230,310,Graphics.HCENTER|Graphics.TOP);
              if((helpScroll-=4)<-h-10) helpScroll=320;
              //右关闭
              g.drawString("Quay tr\u1edf l\u1ea1i",240,320,Graphics.BOTTOM|Graphics.RIGHT);
          }
          
          if(exitConfirm)
          {
              // Both prompt lines are placed on y=160, the first ending on that baseline and the
              // second starting below it.
              Game.fillOverlay(g,16050123);
              g.setColor(0);
              g.drawString("OK \u0111\u1ec3 tr\u1edf v\u1ec1 menu ch\u00ednh?",120,160,Graphics.BASELINE|Graphics.HCENTER);
              g.drawString("N\u1ebfu kh\u00f4ng l\u01b0u, qu\u00e1 tr\u00ecnh ch\u01a1i game s\u1ebd b\u1ecb m\u1ea5t .",120,160,Graphics.TOP|Graphics.HCENTER);
              //左方
              g.drawString("X\u00e1c \u0111\u1ecbnh",0,320,Graphics.BOTTOM|Graphics.LEFT);
              //右侧
              g.drawString("Quay tr\u1edf l\u1ea1i",240,320,Graphics.BOTTOM|Graphics.RIGHT);
          }
        
      }
      
      /**
       * Needs spriteGroups from loadData; puts three panels at group 0x20000 rectangles and builds
       * the four panels drawPanel uses, which stay null until this runs.
       */
      public static void initPanels()
      {
          layout=getSpriteEntries(0x20000); topPanel.setPosition(layout[2]);barPanel.setPosition(layout[6]);footerPanel.setPosition(layout[4]);
          layout=getSpriteEntries(infoLayoutId); infoPanel=new MovingSprite(5,0x10500,layout[2]);
          layout=getSpriteEntries(statusLayoutId); statusPanel=new MovingSprite(6,0x10600,layout[2]);
          layout=getSpriteEntries(menuLayoutId); listPanel=new MovingSprite(7,0x10700,layout[2]);
          // iconPanel shares the list panel's frame group but starts at that group's rectangle 4
          // instead of 2.
          iconPanel=new MovingSprite(7,0x10701,layout[4]);
          player=Game.player;
      }
      
      
	
	//监听返回信号
	public static int handleInput()
	{  
	    // Called each frame during play; the three bottom panels keep advancing while no UI state
	    // is on top.
	    topPanel.update();barPanel.update();footerPanel.update();
	    // Key 8192 returns before the pause key is checked.
	    if(KeyState.isPressed(8192)) return 0;
	    if(KeyState.isPressed(4096))
	    {  KeyState.reset();
	       // The key press is consumed even when pausing is blocked by a dialog, shop, loading or
	       // scene.
	       if((Game.inDialog)||(Game.inShop)||(Game.inLoading)||(Game.inScene)) return 0;
	       else
	       {
	          // Pushes the pause menu, marks the game paused and returns 2.
	          pushState(5);
	          Game.paused=true;
	          return 2;
	       }
	    }
		
		return 0;
		
	}
	
	//绘制底部面板
	public static void drawPanels(Graphics g)
	{
	    // Draws only the two bottom panels, and only while ready is true.
	    if(ready){barPanel.draw(g);footerPanel.draw(g);}
	}
	
	/**
	 * Returns the layout rectangles of a panel's frame group; ids 2 and 3 share group 0x10700 and
	 * unknown ids return null.
	 */
	public static int[][] getPanelFrames(byte id)
	{
		switch(id)
		{
	       case 0: return getSpriteEntries(0x10500);
	       case 1:return getSpriteEntries(0x10600);
	       case 2: return getSpriteEntries(0x10700);
	       case 3: return getSpriteEntries(0x10700);
		}
		return null;
		  
	}
	
	/**
	 * Ids 0 to 3 draw the panels built by initPanels; any other id draws nothing.
	 */
	public static void drawPanel(Graphics g,byte id)
	{
		switch(id)
		{
	       case 0: infoPanel.draw(g);break;
	       case 1: statusPanel.draw(g);break;
	       case 2: listPanel.draw(g);break;
	       case 3: iconPanel.draw(g);break;
		  
		}
		
	}
      
   }
