/*
 * Builds the rows of a menu of external links and opens the chosen one on a separate Runnable.
 * parseLinks splits launch parameter 5 on "!.!" and appends any missing aid, clk, car and lng
 * query parameters. buildMenu takes those URLs together with label and icon resource ids at the
 * same positions. It lays out one GemBoardView row for each non-null URL, plus an opening view and
 * a failed view. run opens url through GameMidlet.openUrl.
 */
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {
  static Object[] items;
  static Object[][] itemData; 
  static String url;
  static int selectedIndex;
  
  static int lastResult;
  static int count;
  
  public static int selectedItem;

  static String[] links;
  
  static Object[] failedView;
  static Object[] openingView;
  
  static Image leftIcon;
  static Image rightIcon;
  
  static int rowHeight;
  static int[][] layout;
  
  static int linkCount;
  
  public final void run() {
  	// url must be set before this runs. lastResult becomes -1 on failure and is left unchanged on
  	// success.
  	if (!GameMidlet.openUrl(url)) lastResult=-1;
  }

  /* parse link list separated by "!.!" and complete the query parameters */
  public static String[] parseLinks()
  {
    String param;
    // Without parameter 5, the list holds only the string "none".
    if ((param=GameState.getParam(5))==null) return new String[]{"none"};

    /* count links */
    int count=0;
    {
      // The count is the number of separators plus one, but a trailing separator adds no entry.
      // For example, "a!.!b" gives 2, "a!.!" gives 1, and an empty parameter gives 0.
      int last=0;
      while(last<param.length()) {
        count++;
        if ((last=param.indexOf("!.!",last))==-1) break;
        last+="!.!".length();
      }
    }

    String[] urls=new String[count];

    int currentIndex=0;
    int nextIndex=0;
    String language=GameState.getLabel(143);

    int i=0;
    
    while (i<count) 
    {
      nextIndex=param.indexOf("!.!",currentIndex);
      if (nextIndex==-1) nextIndex=param.length();

      // An empty piece between separators becomes the string "nolink". The piece "none" becomes
      // null, and the piece "nolink" matches neither branch, so its slot also stays null.
      if (currentIndex<nextIndex) 
      {
        String link=param.substring(currentIndex,nextIndex);
        
        if ("none".equals(link)) {
          /* no link specified */
          urls[i]=null;
        }
        else if (!"nolink".equals(link)) {
          // A parameter is appended only when its key text appears nowhere in the link. car comes
          // from launch parameter 2 and lng from label 143.
          if (link.indexOf("aid=")==-1) link+="&aid=YOUR_APP_ID";
          if (link.indexOf("clk=")==-1) link+="&clk=0";
          if (link.indexOf("car=")==-1) link+="&car="+GameState.getParam(2);
          if (link.indexOf("lng")==-1) link+="&lng="+language;
          urls[i]=link;
        }
      } else {
        /* no link specified */
        urls[i]="nolink";
      }
      
      // Skips past the separator. After the last piece, this moves beyond the string and the loop
      // ends on the count.
      currentIndex=nextIndex+"!.!".length();
      i++;
    }
    
    return urls;
  }

  /**
   * labels, icons, smalls and smallIcons are read at every index of labels. urls indexes the same
   * texts, so it must be no longer than labels.
   */
  public static void buildMenu(int[] labels,int[] icons,int[] smalls,int[] smallIcons,String[] urls,int x,int y)
  {
    String[] labelTexts=new String[labels.length];
    Image[] iconImages=new Image[labels.length];

    String[] subLabels=new String[labels.length];
    Image[] subIcons=new Image[labels.length];

    for (int i=0;i<labelTexts.length;i++) {
      labelTexts[i]=GameState.getLabel(labels[i]);
      iconImages[i]=GameState.getImage(icons[i]);
      subLabels[i]=GameState.getLabel(smalls[i]);
      subIcons[i]=GameState.getImage(smallIcons[i]);
    }

    int i=0;
    String subLabel=null;
    
    LinkMenu.links=urls;
    linkCount=0;
    
    for (int j=0;j<urls.length;j++)
    {
      // Only null entries are left out, so "nolink" strings still count as links and get rows.
      if (urls[j]!=null) linkCount++;
    }
    rowHeight=34;

    int arrowsWidth=0;
    // Arrow icons are loaded only when there is more than one link, and their width plus 10 is
    // taken from the row layout width.
    if (linkCount>1)
    {
      leftIcon=GameState.getImage(65570);
      rightIcon=GameState.getImage(65571);
      arrowsWidth=leftIcon.getWidth()+rightIcon.getWidth()+10;
    }

    /* create menu rows */
    links=new String[linkCount];
    // Rows are stored compactly. currentItem is the row number, while i still indexes the label
    // and icon arrays.
    itemData=new Object[linkCount][];
    int currentItem=0;


    for (i=0;i<urls.length;i++) {
      if (urls[i]==null) continue;

      /* store link url */
      links[currentItem]=urls[i];

      String label=labelTexts[i];

      subLabel=null;
      // The sub label, when present, gets suffix 2 appended.
      if (subLabels[i]!=null) subLabel=subLabels[i]+GameState.getSuffix(2);

      /* build view definition */
      Object[] render=new Object[23];
      /* init window params */
      GemBoardView.initSaveSlots(render);
      GemBoardView.initRenderState(render,1,2,0);

      GemBoardView.setTitle(render,label,null,1);

      GemBoardView.setItem(render,0,1,subLabel,0);

      ((int[]) render[1])[0]=rowHeight;
      ((int[]) render[1])[1]=5;
      
      /* build view */
      GemBoardView.layoutItems(render,GameState.getScreenWidth()-arrowsWidth,GameState.getScreenHeight(),false);
      
      itemData[currentItem]=render;
      
      currentItem++;
    }


    String label=GameState.getLabel(46);

    /* build view definition */
    Object[] render=new Object[23];
    /* init window params */
    GemBoardView.initSaveSlots(render);
    // Both views share label 46 and differ only in their item text, 144 or 145.
    openingView=render;

    GemBoardView.initRenderState(render,1,1,0);

    GemBoardView.setTitle(render,label,null,1);

    GemBoardView.setItem(render,0,1,GameState.getLabel(144),0);

    ((int[]) render[1])[0]=1;

    /* build view */
    GemBoardView.layoutItems(render,GameState.getScreenWidth(),GameState.getScreenHeight(),false);

    render=new Object[23];
    /* init window params */
    GemBoardView.initSaveSlots(render);
    failedView=render;
    
    GemBoardView.initRenderState(render,1,1,0);

    GemBoardView.setTitle(render,label,null,1);

    GemBoardView.setItem(render,0,1,GameState.getLabel(145),0);

    ((int[]) render[1])[0]=1;

    /* build view */
    GemBoardView.layoutItems(render,GameState.getScreenWidth(),GameState.getScreenHeight(),false);
  }
 
}
