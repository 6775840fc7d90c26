/*
 * Runs a whole bubble-shooting game on one full-screen canvas. The constructor reads the saved
 * record and the configuration, then starts a thread whose run loop ticks every frameMillis: it
 * applies held keys to aiming and firing, resolves matches and detached bubbles, drops falling
 * bubbles, adds rows on a timer and then repaints. paint dispatches on the static screen code,
 * drawing each screen and also acting on most menu keys, and drawGameField moves flying bubbles
 * while drawing them, so game state changes in both threads of control. keyPressed and keyReleased
 * only store a mapped code in lastKey and keyHeld, and whichever handler acts on it calls
 * resetKeyState so one press is used once. Images go through a cache keyed by path, assets are
 * loaded one step per frame behind loading bars, and progress is written to and read from a record
 * store in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class BubbleCanvas extends Canvas implements Runnable {
	/**
	 * Defaults only. The constructor replaces both with the real canvas size after switching to
	 * full-screen mode, and most layout below is derived from them.
	 */
	public static short screenWidth = 320;
	public static short screenHeight = 240;
	
	/**
	 * Nominal length of one run-loop frame in milliseconds. It is also what roundTimer and
	 * fadeScreen add per frame, so changing it changes row timing and fade length counted in
	 * frames.
	 */
	private static short frameMillis = 40; 
	
	//save&load 
	private static String recordStoreName = "SET_PAO"; 
	/**
	 * Passed to saveGame and loadGame as the record id. 0 marks a new game during loading, so the
	 * board is rebuilt with resetGame. Loading sets it back to 1, so saves made during play go to
	 * record 1.
	 */
	private byte startMode = 1;
	/**
	 * Stored as UTF in the record; when the stored value is empty, the constructor replaces it
	 * with "--/-- --/--" after reading.
	 */
	private String bestRecord = "";
	/**
	 * True once a record with board data exists. saveGame sets it, and it decides whether Continue
	 * works and whether finishing a stage asks to overwrite.
	 */
	private boolean hasSave = false;
	
	//screen change
	private static int fadeDuration = 1000;
	/**
	 * With fadeDuration 1000 and frameMillis 40, fadeScreen finishes on its 25th call (25 × 40 =
	 * 1000). The last band is drawn at alpha 255 − 24 × 10 = 15.
	 */
	private static short fadeAlphaStep = 10;
	/**
	 * 1 fades from black toward clear (alpha falls) and 0 the other way. Screen 8 fades with 1 and
	 * stores 0 when the fade is done.
	 */
	private static byte fadeState = 1;

	private Font font = null;
	/**
	 * charWidth is the pixel width of one CJK glyph. Several screens use it as a fixed
	 * per-character width when cutting text into lines. formatCharNum is glyphs per line with 30
	 * px spare.
	 */
	private static byte charWidth = 0, fontHeight = 0, formatCharNum = 18;

	/**
	 * Current screen code, read by paint, run and the key handlers: 0 pause, 1 intro, 2 transit, 3
	 * title, 4 pause menu, 5 play loading, 6 play, 8 fade-in, 9 stage done, 10 lost, 12 and 13
	 * confirmations, 14 map, 15 map loading, 16 tip, 17 story, 18 all cleared, 19 overwrite
	 * prompt, 99 open screen, 103 and 104 send results, 110 exit text.
	 */
	private static byte screen = 1;
	/**
	 * Screen that the right soft key returns to when it ends the pause started by hideNotify.
	 */
	private byte pausedScreen;
	
	/**
	 * Aimer dots along the predicted path. computeTrajectory rebuilds them and drawGameField
	 * animates them.
	 */
	private BubbleList aimDots = new BubbleList();
	/**
	 * Aim in degrees, with 90 straight up and values above 90 pointing left. run changes it by 2
	 * per frame and keeps it between 20 and 160.
	 */
	private static int aimAngle = 90;
	
	//Loop of the game
	private boolean keepRunning = true;
	/**
	 * True from keyPressed until the key is released or consumed. run reads play keys only while
	 * it is set, so a held aim key keeps turning the aim every frame.
	 */
	private static boolean keyHeld = false;
	/**
	 * Last key after mapKeyCode: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7
	 * right soft key, otherwise a digit or '#'/'*' code. 0 means no key is pending.
	 */
	private static int lastKey = 0;
	
	/**
	 * Bubble waiting in the launcher. Firing copies it into flyingBubbles, and the launcher bubble
	 * then takes the kind of nextBubble.
	 */
	private Bubble currentBubble = null;
	private Bubble nextBubble = null;
	/**
	 * Bubbles in flight, moved by drawGameField; run allows at most 5 at once.
	 */
	private BubbleList flyingBubbles = new BubbleList();
	
	private Image backdropImage = null;
	/**
	 * Path of the random backdrop chosen at loading step 0, kept so unloadLevel can drop the same
	 * cache entry.
	 */
	private String backdropPath = "";
	private Image[] stageMarks = null;
	/**
	 * Six HUD images. 0 is drawn at the origin, 2 and 3 sit before the stage number and the score,
	 * 1 is tiled down both walls, and 4 and 5 are drawn at the launcher.
	 */
	private Image[] hudImages = null;
	/**
	 * Bubble images indexed by Bubble.kind, 0 to 7; the bands in levelUp never ask for more than 8
	 * kinds.
	 */
	private Image[] bubbleImages = null;
	
	/**
	 * Three frames per side figure. drawGameField toggles frames 0 and 1, and run switches to
	 * frame 2 when play is lost.
	 */
	private Image[] leftFrames = null;
	private Image[] rightFrames = null;
	
	/**
	 * Bubbles fixed on the board, kept in ascending y by sortBubbles. Rows are 18 px apart
	 * starting at y 30, and neighbours in a row are 20 px apart.
	 */
	private BubbleList boardBubbles = new BubbleList();
	/**
	 * Seeded in stepBubble with the bubble that just stuck. run grows it into the connected
	 * same-kind group and clears it on the same tick.
	 */
	private BubbleList matchedBubbles = new BubbleList();
	/**
	 * Bubbles taken off the board; they drop 20 px per frame until they are below the screen.
	 */
	private BubbleList fallingBubbles = new BubbleList();
	
	/**
	 * level runs from 1 to 40, five levels per stage. levelScoreGoal is the score that triggers
	 * levelUp.
	 */
	private static int level = 1, savedLevel = 1, score = 0, levelScoreGoal = 1200;
	/**
	 * rowParity tells addBubbleRow which row width comes next and tells stepBubble which column
	 * grid the top row uses. bubbleKinds is how many kinds new bubbles are drawn from.
	 */
	private static byte rowParity = 0, bubbleKinds = 3;
	
	//about timer
	private static int roundTimerLimit = 12000,  roundTimer = 0;
	/**
	 * Intro frame counter: 0–19 show the first logo, 20–39 the second logo, and 40 is the volume
	 * screen, where the counter stays.
	 */
	private byte introFrame = 0;
	
	private Image logoImage = null;
	
	/**
	 * Count handed to openButton: totalPrice / unitPrice with integer division, so 500 / 200 gives
	 * 2. It is 0 in debugMode.
	 */
	private byte openCode;
	/**
	 * Read from the configuration. 0 starts the intro at frame 40 and 1 at frame 20, skipping one
	 * or both logo screens.
	 */
	private int channelKind;
	private boolean freeTrial, retryOnFail;
	private static boolean debugMode;

	/**
	 * Code and port pairs for the open item. The send loop in run uses the backup pair while
	 * smsModel is 0 and the second pair after that.
	 */
	private String smsCode, smsCode2, backupSmsCode, smsPort, smsPort2, backupSmsPort;
	private String openText, openTextAlt, lostText, exitUrl, exitMessage, aboutText;
	
	private int unitPrice, totalPrice;
	
	private ButtonItem openButton, lostButton;
	/**
	 * Packed 32-bit colour with 117, 24, 24 and 100 in the bytes from high to low, passed to
	 * Drawer.fillRect for dimmed backgrounds.
	 */
	private static int overlayColor = (117 << 24) + (24 << 16) + (24 << 8) + 100;
	/**
	 * Proportional face (64), plain style (0), small size (8) in MIDP terms; used for the open,
	 * exit and quit-confirm text.
	 */
	private static Font smallFont = Font.getFont(64, 0, 8);
	private int frameCount;
	/**
	 * Vertical offset of the text on screens 99 and 110. 0 shows the top, and scrolling down makes
	 * it negative in steps of one smallFont line.
	 */
	private static int scrollOffset;
	private Image exitLogo = null; 
	/**
	 * Segment count of the last send shifted left by 10, so a one-segment message gives 1024, the
	 * value the send loop requires.
	 */
	private int sentSMSNum;
	private MessageConnection connection = null;
	/**
	 * toString of the last connection; the send loop looks for an '@' in it.
	 */
	private String smsResponse = "";
	/**
	 * Shows the saved message box on screens 4, 9 and 19 until a key dismisses it.
	 */
	private boolean saveOk = false;
	/**
	 * Pause menu cursor, 0 to 4, wrapping at both ends.
	 */
	private static byte menuCursor = 0;
	
	/**
	 * Row of the 17 px high menu strip image used for each pause-menu entry 0 to 4. It is the same
	 * strip whose rows the title cursor shows.
	 */
	private static byte[] menuRows = {1, 3, 4, 8, 6};
	
	/**
	 * Stage index 0 to 7, five levels per stage. It indexes stageSpots, levelNames, storyLines and
	 * speakerTags.
	 */
	private byte stageIndex = 0;
	/**
	 * Map offsets that drawMapScreen and drawStory ease one pixel per frame toward the current
	 * stage's spot; starting a game from the title resets them to 0.
	 */
	private short mapScrollX, mapScrollY;
	private boolean stageNameShown = false;
	/**
	 * Balloon frame on the map, advanced every frame through stageBalloons.
	 */
	private byte animationIndex;
	private Image[] stageStars;
	private Image[] stageBalloons;
	
	/**
	 * Map coordinates of the eight stage spots. Each spot is drawn at (mapScrollX + x, y − 120 +
	 * mapScrollY).
	 */
	private int[][] stageSpots = {{2, 288}, {29, 102}, {133, 183}, {174, 222}, {244, 205}, {189, 98}, {223, 6}, {313, 120}}; 
	
	private Image panelImage = null;
	private Image dialogImage = null;
	private Image titleImage = null;
	private Image menuImage = null;
	private Image selectorImage = null;
	/**
	 * Title cursor: 0 new game, 1 continue, 2 open exitUrl and quit, 3 help, 4 volume, 5 about, 9
	 * quit confirm. The arrow keys skip 6 to 8. The constructor sets it to 1 when a save exists.
	 */
	private byte pointerIndex = 0;
	/**
	 * When false, the title and pause keys are ignored, so a sub-menu or dialog owns the keys.
	 */
	private boolean menuActive = true;
	/**
	 * On screen 4, true shows the pause menu and false hands the drawing to drawSubMenu.
	 */
	private boolean panelOpen = true;
	private boolean titleLoaded = false;
	/**
	 * Counts 0 to 4 and moves the two title arrows apart and back by one pixel per frame.
	 */
	private short titleShift = 0;
	
	private Image[] spriteFrames = null;
	private Image cursorImage = null;
	
	/**
	 * Rising bubble sprites on the title screen.
	 */
	private BubbleList sprites = new BubbleList();
	
	/**
	 * Frames until the next title sprite spawns. It is reset to 20, so one sprite appears every 21
	 * frames.
	 */
	private byte spawnTimer = 0;
	
	private Image arrowImage = null;
	
	/**
	 * Overlay state for drawSubMenu: -1 none, 0 help, 1 volume, 2 about, 3 and 4 wait for a
	 * confirm, 5 save prompt.
	 */
	private static byte subMenuState = -1;
	/**
	 * Replaced in the constructor by the about text from the configuration, wrapped to the screen.
	 */
	private String[] aboutLines = {
			"应用名称：泡泡龙",
			"开发商：示例工作室",
			"版本：V1.0.0"
	};
	
	/**
	 * Help text. drawSubMenu cuts it into lines by glyph count rather than by measured width.
	 */
	private String[] helpLines = {
			"当三个以上的泡泡粘在一起的时候就会消失比一比看谁的分数最高吧！",
			"左软键：调出菜单/确定",
			"右软键：返回",
			"按下4键或左方向键：向左旋转调整准星",
			"按下6键或右方向键：向右旋转调整准星",
			"按下5键或中键：发射泡泡"
	};
	
	/**
	 * drawTip picks one of these at random, index 0 to 6.
	 */
	private String[] tipLines = {
			"在肥皂泡泡水中加入一些甘油，可以使泡泡保持的时间更长久。",
			"国际巨星迈克儿杰克逊有一只形影不离的猩猩朋友，它的名字叫“泡泡”。",
			"泡泡是通过对光线的折射产生出美丽的颜色的。",
			"萨姆•希思是最大的泡泡制造者，泡泡的最大长度6.096米、宽和高均为1.524米。",
			"其实泡泡也会受到地心引力的影响，所以它们是椭圆形的。",
			"我们常见的泡沫其实就是由无数的小泡泡构成的。",
			"泡泡也是曲面问题的物理诠释，这是数学和自然科学在过去很有研究的一个领域。"
	};
	
	/**
	 * Stage names, shown over the map by stageIndex once the first confirm is pressed.
	 */
	private String[] levelNames = {
			"第一关：林中小屋",
			"第二关：风车村",
			"第三关：恶魔谷",
			"第四关：七彩码头",
			"第五关：星月港",
			"第六关：红土高地",
			"第七关：浓烟火山",
			"第八关：海马乐园"
	};
	/**
	 * Row of storyLines and speakerTags being shown; it is always set from stageIndex.
	 */
	private int storyIndex;
	
	//role
	private String[][] speakerTags = {
			{"小啵：", "小呱：", "小啵： ", "小呱：", "小啵："}, 
			{"小呱：", "小啵：", "小呱：", "小啵："},
			{"小啵：", "小呱：", "小啵：", "小呱：", "小啵："},
			{"小啵：", "小呱：", "小啵：", "小呱：", "小啵："}, 
			{"小呱：", "小啵：", "小呱：", "小啵：", "小呱："}, 
			{"小啵：", "小呱：", "小啵：", "小呱：", "小啵："}, 
			{"小呱：", "小啵：", "小呱：", "小啵：", "小呱：", "小啵："}, 
			{"小啵：", "小呱：", "小啵：", "小呱："}
	};
	
	/**
	 * Story speech per stage, shown one entry at a time by drawStory and wrapped to 166 px.
	 * speakerTags holds the speaker of each entry, matching row for row and entry for entry.
	 */
	private String[][] storyLines = {
			{
			"小呱，你喜欢美丽的泡泡吗？", 
			" 嗯，我很喜欢，怎么了？难道你想要吹泡泡了？",
			"我最近发现了一种很好玩的泡泡游戏，你有兴趣和我一起玩吗？",
			"太好了，我最喜欢这样的游戏了。",
			"那我们赶快去准备吧！拿好工具出发咯！"
			}, 
			
			{
			"真是太刺激了，不过这里好像已经没有泡泡了，现在怎么办呢？",
			"我们沿着梦幻岛前进，前面一定还能找到有泡泡的地方的。",
			"那还等什么，现在赶快出发吧！我已经迫不及待了。",
			"等我看看啊！好，决定了，我们就去风车村，那里肯定能找到更多的泡泡。"
			}, 
			
			{
			"咦！这里有个公告牌，我们去看看上面写的是什么。",
			"你快过来，小啵！这上面说有个泡泡挑战大赛正在举行，想要参赛的选手需要去恶魔谷接受挑战资格赛。",
			"真的吗？太好了，这下不愁没有泡泡玩了。",
			"不过，我们能通过资格赛吗？我有点担心。",
			"好了，先去看看再说，不试试怎么会知道呢？出发吧！"
			}, 
			
			{
			"小呱，这真是太刺激了，我们通过了资格赛了，接下来就有更多的泡泡可以玩了。",
			"可是我们也是涉险过关呢，接下来的挑战不知道能不能完成呢。",
			"没关系，我们绝对可以的，现在我已经找到一些诀窍了，只要再实战中多加练习就行了。",
			"可是我还是还是很担心，我们真的能行吗？感觉就跟做梦一样。",
			"没问题的，我们继续前进吧，去参加七彩码头的预赛角逐。"
			},
		
			{
			"喔！这简直跟做梦一样，没想到我们居然能这么顺利的就通过了预赛。",
			"我就说能行吧!资格赛的时候我们太紧张了，出现了几次失误，只要我们能正常发挥，一定能取得很好的成绩的。",
			"我现在开始有点迫不及待的心情了，想尽快参加下一次的淘汰赛。对了，下一场比赛在什么地方呢？",
			"哇！下一次的比赛在美丽的星月港，实在太好了。",
			"出发咯！"}, 
			
			{
			"没想到我们居然能进入半决赛，实在是太幸运了。", 
			"你真厉害，小啵，能和你一起参加泡泡比赛实在是太高兴了。",
			"呵呵！别这么说，你也很厉害啊!要不是有你，我一个人也进不了半决赛啊。",
			"我们要更加努力，既然进了半决赛，一定要加油参加决赛，我可不想留下遗憾。", 
			"嗯，我们一起努力，向决赛出发。"}, 
			
			{
			"不好了，小啵，听说有人来泡泡大赛捣乱。", "啊？怎么回事？你慢慢说给我听。",
			"另外一组决赛选手被浓烟火山的大魔王抓去了，他说只有能战胜他的人才有资格称为泡泡高手。",
			"太可恶了，居然用这样的手段，有本事怎么不来正大光明的参加比赛。", 
			"现在怎么办啊？小啵？","既然他这么说，那么我们就去会一会这个可恶的魔王，看看他到底有多大的本事。"}, 
			
			{
			"这下总算安静了，破坏比赛的人终于被收拾掉了。",
			"我们快走吧！刚才有人传信过来说，叫我们快去海马乐园参加决赛，还为我们准备了一个盛大的欢迎仪式呢。",
			"哦呵呵！没想到我们还成了英雄了。现在我明白了，能不能获得优胜都没有关系，只要能快乐的玩泡泡就行。",
			"是啊！只要能一起玩泡泡，输赢又算什么呢？出发吧！小啵，去完成我们的使命，无论输赢，我们都不会再有遗憾了。"}
	};
	
	private Image textureTop = null;
	private Image textureBottom = null;

	/**
	 * Current speech entry wrapped by wrapText; drawStory shows two lines starting at lineScrollY.
	 */
	private String[] wrappedLines;
	private int lineScrollY, lineIndex;
    /**
     * Number of lines produced by the most recent wrapText call; the open screen uses it to limit
     * scrolling.
     */
    private static int lineCount;
    
    /**
     * Tip shown on screen 16. -1 makes drawTip pick a random one, and screen 15 resets it to -1.
     */
    private byte tipIndex = -1;
    /**
     * Pixel scroll of the help and about text, changed 10 px at a time.
     */
    private int helpScrollY = 0;
    
	/**
	 * Soft key images, drawn at the bottom-left and bottom-right corners.
	 */
	private static Image okImage = null, exitImage = null;
    
    /**
     * Stage number shown in the HUD, 1 to 8. Right after levelUp crosses into a new stage, it
     * already holds the new stage.
     */
    private byte stageNumber = 1;
    
    private Image pointerImageA = null;
	private Image pointerImageB = null;
	/**
	 * y set by computeTrajectory; drawGameField draws only the dots lower on screen than this.
	 */
	private int trajectoryLimit = 0;
	/**
	 * Shared blink counter. On the map it counts down by 5 from 125; on the board it counts down
	 * by 1 from 5.
	 */
	private byte blinkCounter = 5;
	
	/**
	 * Animation frame and frames-until-toggle for each side figure. The different start delays, 30
	 * and 50, keep the two figures out of step.
	 */
	private byte leftFrame = 0, leftFrameDelay = 30;
	private byte rightFrame = 0, rightFrameDelay = 50;
	/**
	 * Set when a timed row is added. On the next drawGameField, each flying bubble is tested once
	 * at its current position instead of being moved, so a bubble the new row has pushed into
	 * sticks.
	 */
	private boolean forceStep = false;
	/**
	 * Toggled with key 0 during play and stored in the save.
	 */
	private static byte musicOn = 1;
	/**
	 * Set after a matched group is removed. The next run tick then searches for board bubbles no
	 * longer hanging from the top row.
	 */
	private static boolean dropSearchPending = false;
	
	/**
	 * Scratch lists for that search: the top row, the lower rows, and the queue of anchor seeds.
	 * All three are cleared after each search.
	 */
	private BubbleList topBubbles = new BubbleList();
	private BubbleList lowBubbles = new BubbleList();
	private BubbleList dropBubbles = new BubbleList();
	
	/**
	 * Bubble image size. Rows are only 18 px apart, so vertically adjacent bubbles overlap by 2
	 * px, which the touch tests in run rely on.
	 */
	private static int bubbleWidth = 20, bubbleHeight = 20;
	private int smsModel = 0;
	private int smsStatus = 0;
	
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Images stored by resource path, without the .png suffix.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Load count per path, stored as a Byte; unloadImage drops the entry whatever the count is.
	 */
	private static Hashtable imageRefCounts = new Hashtable();
	
	/**
	 * Step 0 to 8 of play loading on screen 5; a return to 0 means loading is done.
	 */
	private int loadStep = 0;
	
	private SoundPlayer stageMusic = null;
	/**
	 * Pools of soundPoolSize players. popIndex, matchIndex and hitIndex each cycle through 0 to
	 * soundPoolSize − 1.
	 */
	private SoundPlayer[] popSoundsA = null, popSoundsB = null;
	private byte popIndex = 0;
	private SoundPlayer[] hitSoundsA = null, hitSoundsB = null;
	private byte matchIndex = 0;
	private byte soundPoolSize = 3;
	private byte hitIndex = 0;
	/**
	 * Phase 0 to 5 of map loading on screen 15; a return to 0 means loading is done.
	 */
	private byte loadPhase = 0;
	private Image mapImage = null;
	/**
	 * False only between choosing Continue on the title and restoring the save at loading step 2.
	 */
	private boolean saveLoaded = false;
	
	private Image[] loadIcons;
	private byte loadIconIndex = 0;
	private Image loadBgImage = null;
	private Image loadBarLeft = null;
	private Image loadBarFill = null;
	private Image loadFaceImage = null;
	
	/**
	 * Elapsed milliseconds and current alpha (0 to 255) of the running fade, kept between paint
	 * calls.
	 */
	private static short fadeProgress = 0;
	private static short fadeAlpha = 0;
	private static Image musicIcon0 = null;
	private static Image musicIcon1 = null;
	
	//Sound Switch
	public static boolean soundOn = false;
	/**
	 * Shared music player with volume 0 to 100 in steps of 20. soundOn above is true while music
	 * is meant to play and is cleared on pause or when the volume reaches 0.
	 */
	public static SoundPlayer sound = new SoundPlayer();
	/**
	 * Music mode passed to sound.setMode: 0 on the intro, title, map and story screens, 1 in play.
	 */
	private static byte soundTrack = 0;
	
	/**
	 * Draws the open-item text over a dimmed full screen. Line i is centred at y 10 + scrollOffset
	 * + i × line height, and the text is clipped to leave the bottom 30 px for a divider line and
	 * the soft key images.
	 */
	private void drawTextScreen(Graphics g, int x, int y, int width, int height, Image bgImage, String[] lines) {
        frameCount++;
        g.setClip(0, 0, screenWidth, screenHeight);
        Drawer.fillRect(g, overlayColor, 0, 0, width, height);
        g.setClip(0, 0, screenWidth, screenHeight - 30);
        g.setColor(-1);
        for (int i = 0; i < lines.length; i++) {
            int lineY = 10 + scrollOffset + i * smallFont.getHeight();
            g.drawString(lines[i], screenWidth >> 1, lineY, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(0, screenHeight - 30, screenWidth, screenHeight - 30);
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
    }

    /**
     * Draws the exit text over black with the exit logo centred. Lines start 20 px above centre,
     * follow scrollOffset, and are clipped above the bottom soft-key labels.
     */
    private void drawExitDialog(Graphics g, int width, int height, String[] message) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (exitLogo == null) {
            exitLogo = loadImage("/logo/exit");
        }
        int logoY = (screenHeight >> 1) - (exitLogo.getHeight() >> 1);
        drawImage(g, exitLogo, screenWidth >> 1, logoY, 17);
        int textAreaH = screenHeight - smallFont.getHeight() - 5;
        g.setClip(0, 0, screenWidth, textAreaH);
        for (int i = 0; i < message.length; i++) {
            g.setColor(-1);
            int lineY = (screenHeight >> 1) + scrollOffset + i * smallFont.getHeight() - 20;
            g.drawString(message[i], screenWidth >> 1, lineY, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("确定", 3, height - 3, 36);
        g.drawString("退出", width - 3, height - 3, 40);
    }

    private boolean sendSms(String number, String code) {
    	connection = null;
        boolean sent = true;
        try {
            String url = "sms://" + number;
            connection = (MessageConnection) Connector.open(url);
            TextMessage textMsg = (TextMessage) connection.newMessage(
                    "text");
            textMsg.setAddress(url);
            textMsg.setPayloadText(code);
            connection.send(textMsg);

            // One segment gives 1 << 10 = 1024; zero segments stay 0.
            sentSMSNum = connection.numberOfSegments(textMsg);
            if (sentSMSNum > 0) {
            	sentSMSNum <<= 10;
            }

            // Kept for the send loop in run, which checks this text.
            smsResponse = connection.toString();
        } catch (Throwable t) {
            sent = false;
        }

        if (connection != null) {
            try {
                connection.close();
                return sent;
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }
	
	/**
	 * Sets up the screen metrics, makes sure the record store holds record 1, and reads the saved
	 * flag, best record and level from it. It then reads prices, texts and options from the
	 * configuration, builds the open and lost buttons, and starts the game thread last, once
	 * everything run reads is set.
	 */
	public BubbleCanvas() {
	    setFullScreenMode(true);
	    screenWidth = (short) getWidth();
	    screenHeight = (short) getHeight();

	    // System face, plain style, small size, in MIDP font constants.
	    font = Font.getFont(0, 0, 8);
	    charWidth = (byte) font.stringWidth("我");
	    fontHeight = (byte) font.getHeight();
	    // Characters per line at the width of '我' with 30 px spare, for example (240 - 30) / 12 =
	    // 17. charWidth and fontHeight are bytes, so sizes above 127 would wrap.
	    formatCharNum = (byte) ((screenWidth - 30) / charWidth);

	    System.out.println("" + charWidth + "," + fontHeight + "," + formatCharNum);

	    try {
	        RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);

	        // An empty store gets a default record (no save, empty best record, level 1), so the
	        // read below always finds record 1 in this layout.
	        if (recordStore.getNumRecords() == 0) {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(baos);
	            dos.writeBoolean(hasSave);
	            dos.writeUTF(bestRecord);
	            dos.writeByte(level);
	            byte[] recordData = baos.toByteArray();
	            recordStore.addRecord(recordData, 0, recordData.length);
	            dos.close();
	            baos.close();
	        }

	        recordStore.closeRecordStore();
	    } catch (Exception e) {
	    }

	    try {
	        RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
	        // Only the first three fields are read here. The board part written by saveGame is
	        // read by loadGame when the player continues.
	        byte[] data = recordStore.getRecord(1);
	        ByteArrayInputStream bais = new ByteArrayInputStream(data);
	        DataInputStream dis = new DataInputStream(bais);

	        hasSave = dis.readBoolean();
	        String record = dis.readUTF();

	        if (record.equals("")) {
	            record = "--/-- --/--";
	        }

	        bestRecord = record;
	        // The level is stored as one signed byte, which holds every level this game reaches
	        // (up to 41).
	        savedLevel = level = dis.readByte();

	        dis.close();
	        bais.close();
	        recordStore.closeRecordStore();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    // With a save, the title cursor starts on Continue.
	    if (hasSave) {
	        pointerIndex = 1;
	    }

	    GameConfig config = new GameConfig("/qy", "n73");
	    
	    unitPrice = config.unitPrice();
	    totalPrice = config.totalPrice();
	    channelKind = config.channelKind();
	    freeTrial = config.freeTrial();
	    debugMode = config.freeMode();
	    retryOnFail = config.retryOnFail();
	    loadAboutText();
	    smsCode = "SMS_CODE_PLACEHOLDER";
	    smsPort = "1065800000000001";
	    backupSmsCode = "SMS_CODE_PLACEHOLDER";
	    backupSmsPort = "1065800000000002";
	    // Integer division, so with totalPrice 500 and unitPrice 200 the count is 2.
	    openCode = (byte) (totalPrice / unitPrice);
	    loadTipText();
	    openText = config.text(0);
	    openTextAlt = config.text(1);
	    lostText = config.text(1);
	    exitUrl = config.exitUrl();
	    exitMessage = config.exitMessage();
	    aboutText = config.aboutText();
	    // About text wrapped to leave 90 px of margin, breaking on '\n' as well as on width.
	    aboutLines = wrapText(aboutText, screenWidth - 90, font, '\n');
	    smsCode2 = smsCode;
	    smsPort2 = smsPort;
	    // Debug mode gives the open item a count of 0.
	    if (debugMode) {
	        openCode = 0;
	    }

	    // Any other channelKind keeps the intro at frame 0, so both logos are shown.
	    if (channelKind == 0) {
	        introFrame = 40;
	    } else if (channelKind == 1) {
	        introFrame = 20;
	    }

	    // Both labels are wrapped with the letter 'n' as the break character, so every 'n' in
	    // those texts starts a new line.
	    openButton = new ButtonItem("open", openCode, (byte) 99, 
	            wrapText(openText, (screenWidth - 20), smallFont, 'n'));
	    openButton.layout();
	    lostButton = new ButtonItem("lost", (byte) 1, (byte) 100, 
	            wrapText(lostText, (screenWidth - 20), smallFont, 'n'));
	    lostButton.layout();

	    if (soundOn) {
	        sound.setMode(soundTrack);
	    }

	    // The loop thread starts only after every field it reads has been set.
	    Thread t = new Thread(this);
	    t.start();
	}

	
	/**
	 * Starts a fresh board for level 1. After the two addBubbleRow calls, the 14-bubble row sits
	 * at y 48, a 15-bubble row sits at y 30, and rowParity is back at 0.
	 */
	private void resetGame() {
		level = 1;
		score = 0;
		levelScoreGoal = 1200;
		rowParity = 0;
		bubbleKinds = 3;
		
		roundTimerLimit = 12000;
		roundTimer = 0;
		boardBubbles.clear();
		addBubbleRow(false);
		addBubbleRow(false);
	}
	
	/**
	 * Pushes every board bubble down 18 px and adds a full row at y 30. A 14-bubble row spans x
	 * 20–280 and a 15-bubble row spans x 10–290, 20 px apart, so each row sits in the gaps of the
	 * other. With force set, the aiming dots are rebuilt against the new layout.
	 */
	private void addBubbleRow(boolean force) {
		int newRowX;
		int count = boardBubbles.items.length;
        // Existing rows move down one row pitch first, so the new row always takes y 30.
        for (int i = 0; i < count; i++) {
        	Bubble b = (Bubble) boardBubbles.items[i];
        	b.y += 18;
        }
        
        // Rows alternate between 14 bubbles (offset) and 15 bubbles.
        if (rowParity == 0) {
            rowParity = 1;
            newRowX = 20;
            for (int i = 0; i < 14; i++) {
                // randomInt(2, 0, bubbleKinds) yields a kind from 0 to bubbleKinds − 1.
                Bubble b = new Bubble((byte) randomInt(2, 0, bubbleKinds),  newRowX, 30);
                boardBubbles.add(b);
                newRowX += 20;
            }
        } else if (rowParity == 1) {
            rowParity = 0;
            newRowX = 10;
            for (int i = 0; i < 15; i++) {
                Bubble b = new Bubble((byte) randomInt(2, 0, bubbleKinds), newRowX, 30);
                boardBubbles.add(b);
                newRowX += 20;
            }
        }
        // The new row was appended at the end of the list; sorting restores the ascending-y order.
        sortBubbles();
        if (force) {
            computeTrajectory();
        }
    }
	
	 /**
	  * Called when the canvas is hidden. It saves the current screen, switches to the pause screen
	  * 0 with menu keys off, and releases the music if it is playing. Screens 0, 99, 103 and 104
	  * are left unchanged.
	  */
	 protected final void hideNotify() {
	        if (screen == 0 || screen == 99 || screen == 103 || screen == 104) {
	            return;
	        } else {
	            pausedScreen = screen;
	            screen = 0;
	            menuActive = false;
	            if (sound.playing) {
	                soundOn = false;
	                sound.release();
	            }
	        }
	    }
	
	/**
	 * Draws the current screen and, on most screens, also acts on lastKey, so a press is often
	 * handled on the repaint after it arrives. Handlers clear the key with resetKeyState once they
	 * have used it.
	 */
	protected final void paint(Graphics g) {
        int x = 0;
        int y = 0;
        g.setColor(0);
        g.setFont(font);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Pause is drawn before the switch and returns early; keyPressed restores the saved screen
        // when the right soft key is pressed.
        if (screen == 0) {
            g.setColor(59, 101, 209);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawAnchoredText(g, "游戏暂停", screenWidth >> 1, (screenHeight >> 1) - (fontHeight >> 1), 0xFFFF00, 0xCC8F33, 17);
            if (exitImage == null) {
            	exitImage = loadImage("/exit");
            }
            drawRightSoftKey(g);
            return;
        }
        switch (screen) {
            default:
                break;
            case 1:
                // Frames 0–19 show the first logo, read with loadEncryptedImage and retried each
                // frame while it is null. Frames 20–39 show the second logo on white.
                if (introFrame < 20) {
                    if (logoImage == null) {
                    	logoImage = loadEncryptedImage("/logo");
                    }
                    if (logoImage != null) {
                        x = (screenWidth >> 1) - (logoImage.getWidth() >> 1);
                        y = (screenHeight >> 1) - (logoImage.getHeight() >> 1);
                        g.drawImage(logoImage, x, y, 0);
                    }
                    // On the last first-logo frame the second logo is loaded, so frame 20 finds it
                    // ready.
                    if (introFrame == 19) {
                        logoImage = loadImage("/logo1");
                    }
                } else if (introFrame >= 20 && introFrame < 40) {
                    if (logoImage == null) {
                    	logoImage = loadImage("/logo1");
                    }
                    g.setColor(-1);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    x = (screenWidth >> 1) - (logoImage.getWidth() >> 1);
                    y = (screenHeight >> 1) - (logoImage.getHeight() >> 1);
                    g.drawImage(logoImage, x, y, 0);
                } else if (introFrame == 40) {
                    logoImage = null;
                    if (musicIcon0 == null) {
                        musicIcon0 = loadImage("/music0");
                        musicIcon1 = loadImage("/music1");
                        loadBgImage = loadImage("/l0");
                        okImage = loadImage("/ok");
                        if (selectorImage == null) {
                            selectorImage = loadImage("/sel");
                        }
                    }
                    drawImage(g, loadBgImage, 0, 0, 0);
                    y = (screenHeight >> 1) - 50;
                    x = (screenWidth - musicIcon0.getWidth()) >> 1;
                    x += (charWidth << 1);
                    drawOutlinedText(g, "音乐：", x - charWidth * 3, y + 20, 0xFFFF00, 0xCC8F33);
                    drawImage(g, selectorImage, x - charWidth * 3 - 30, y + 10 + fontHeight - 10, 0);
                    g.drawImage(musicIcon0, x, y - 5, 0);
                    g.setColor(0x00FF00);

                    // Volume 0–100 in steps of 20 maps to 0–5. Below 5 the filled icon is cropped
                    // to 39 + 9 × level px, so volume 60 shows 66 px.
                    int volumeLevel = sound.volume / 20;
                    if (volumeLevel == 5) {
                        drawImage(g, musicIcon1, x, y - 5, 0);
                    } else {
                        drawImageRegion(g, musicIcon1, 0, 0, 39 + volumeLevel * 9, 43, 0, x, y - 5, 0);
                    }

                    y += 70;
                    drawOutlinedText(g, "请按左右键调节音量大小", (screenWidth >> 1) - (charWidth * 11 >> 1), y, 0xFFFF00, 0xCC8F33);

                    if (screen == 1) {
                        drawLeftSoftKey(g);
                    }

                    // Confirm frees the volume icons and goes to screen 2, which switches to the
                    // title on the next frame.
                    if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                        musicIcon0 = null;
                        musicIcon1 = null;
                        unloadImage("/music0");
                        unloadImage("/music1");

                        loadStep = 0;

                        menuActive = true;
                        screen = 2;
                        System.gc();
                        sleepMillis(10L);
                    } else {
                        // Any other key goes to adjustVolume, which reacts only to left and right.
                        adjustVolume();
                    }
                    resetKeyState();
                }
                if (introFrame < 40) {
                    introFrame++;
                }
                break;
            // Transit screen: it lasts one frame, then the title follows.
            case 2:
                screen = 3;
                break;
            case 3:
                drawTitle(g);
                drawSubMenu(g);
                break;
            // In-game pause menu over the board. run does not read play keys here, but flying
            // bubbles keep moving because drawGameField steps them.
            case 4:
                drawGameField(g);
                if (panelOpen) {
                    int menuX = (screenWidth >> 1) - 28;
                    int menuY = (screenHeight >> 1) - 75;
                    int rowHeight = 27;

                    drawPanel(g);

                    menuY += rowHeight;
                    // The first entry is at screenHeight / 2 − 48 and entries are 25 px apart. The
                    // cursor arrows sit left and right of the selected entry, the right one cut
                    // from the same image.
                    int arrowY = menuY + menuCursor * 25;
                    drawImage(g, cursorImage, menuX - 23, arrowY, 0);
                    drawImageRegion(g, cursorImage, 0, 0, 19, 19, 0, menuX + 67, arrowY, 0);

                    for (int i = 0; i < menuRows.length; i++) {
                        drawImageRegion(g, menuImage, 0, menuRows[i] * 17, 63, 17, 0, menuX, menuY, 0);
                        menuY += 25;
                    }

                    if (saveOk) {
                        drawMessageBox(g, "游戏保存成功！");
                        if (lastKey == -7 || lastKey == -6 || lastKey == -5 || lastKey == 53) {
                            saveOk = false;
                            resetKeyState();
                        }
                    }

                    // Confirm: 0 resumes play, 1 opens help, 2 volume, 3 the save prompt; entry 4
                    // is handled just below.
                    if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                        switch (menuCursor) {
                            case 0:
                                screen = 6;
                                break;
                            case 1:
                                panelOpen = false;
                                subMenuState = 0;
                                helpScrollY = 0;
                                break;
                            case 2:
                                panelOpen = false;
                                subMenuState = 1;
                                break;
                            case 3:
                                panelOpen = false;
                                subMenuState = 5;
                                break;
                            default:
                                break;
                        }
                    }

                    if (menuCursor == 4 && (lastKey == -6 || lastKey == -5 || lastKey == 53)) {
                        screen = 12;
                    } else if (lastKey == -7) {
                        // The right soft key closes the saved box if it is shown; otherwise it
                        // resumes play.
                        if (saveOk) {
                            saveOk = false;
                        } else {
                            screen = 6;
                        }
                    }

                    if (!saveOk) {
                        if (lastKey == -1 || lastKey == 50) {
                            menuCursor = (menuCursor == 0) ? 4 : (byte) (menuCursor - 1);
                        } else if (lastKey == -2 || lastKey == 56) {
                            menuCursor = (menuCursor == 4) ? 0 : (byte) (menuCursor + 1);
                        }
                    }
                    resetKeyState();
                    drawLeftSoftKey(g);
                    drawRightSoftKey(g);
                } else {
                    drawSubMenu(g);
                }
                break;
            // Loading for play. Each frame draws the bar for the current step and then does that
            // step, so the nine steps 0–8 take nine frames. Step 8 sets loadStep back to 0, which
            // the block after the switch treats as finished.
            case 5:
                drawLoadingBar(g, loadStep, 8);

                switch (loadStep) {
                    case 0:
                        loadStep = 1;
                        // Backdrop chosen at random from /b0 to /b4.
                        backdropPath = "/b" + randomInt(2, 0, 5);
                        backdropImage = loadImage(backdropPath);
                        pointerImageA = loadImage("/d1");
                        pointerImageB = loadImage("/d2");
                        break;
                    case 1:
                        loadStep = 2;
                        bubbleImages = new Image[8];
                        for (int i = 0; i < 8; i++) {
                            bubbleImages[i] = loadImage("/p" + i);
                        }
                        stageMusic = new SoundPlayer();
                        SoundPlayer.load();
                        break;
                    case 2:
                        loadStep = 3;
                        if (startMode == 1) {
                            // saveLoaded is false only when Continue was chosen and the save has
                            // not been loaded yet. After that first load, startMode 1 with
                            // saveLoaded true keeps the board as it is for later stages.
                            if (hasSave && !saveLoaded) {
                                nextBubble = new Bubble((byte) randomInt(2, 0, bubbleKinds), (screenWidth >> 1) + 80, screenHeight - 20);
                                currentBubble = new Bubble((byte) randomInt(2, 0, bubbleKinds), (screenWidth >> 1) - 10, screenHeight - 20);
                                loadGame(startMode);
                                saveLoaded = true;
                            }
                        } else {
                            resetGame();
                            nextBubble = new Bubble((byte) randomInt(2, 0, bubbleKinds), (screenWidth >> 1) + 80, screenHeight - 20);
                            currentBubble = new Bubble((byte) randomInt(2, 0, bubbleKinds), (screenWidth >> 1) - 10, screenHeight - 20);
                        }
                        // The aim path needs currentBubble, which each branch above has set, or
                        // kept from the previous stage.
                        computeTrajectory();
                        break;
                    case 3:
                        loadStep = 4;
                        cursorImage = loadImage("/v");
                        hudImages = new Image[6];
                        hudImages[0] = loadImage("/k1");
                        hudImages[1] = loadImage("/rect3");
                        break;
                    case 4:
                        loadStep = 5;
                        hudImages[2] = loadImage("/s0");
                        hudImages[3] = loadImage("/s1");
                        hudImages[4] = loadImage("/f0");
                        hudImages[5] = loadImage("/f1");
                        break;
                    case 5:
                        loadStep = 6;
                        leftFrames = new Image[3];
                        leftFrames[0] = loadImage("/s0_0");
                        leftFrames[1] = loadImage("/s0_1");
                        leftFrames[2] = loadImage("/s0_2");
                        rightFrames = new Image[3];
                        rightFrames[0] = loadImage("/s1_0");
                        rightFrames[1] = loadImage("/s1_1");
                        rightFrames[2] = loadImage("/s1_2");
                        break;
                    case 6:
                        loadStep = 7;
                        panelImage = loadImage("/k0");
                        dialogImage = loadImage("/k9");
                        break;
                    case 7:
                        loadStep = 8;
                        popSoundsA = new SoundPlayer[soundPoolSize];
                        popSoundsB = new SoundPlayer[soundPoolSize];
                        for (int i = 0; i < soundPoolSize; i++) {
                            popSoundsA[i] = new SoundPlayer();
                            SoundPlayer.load();
                            popSoundsB[i] = new SoundPlayer();
                            SoundPlayer.load();
                        }
                        break;
                    case 8:
                        loadStep = 0;
                        hitSoundsA = new SoundPlayer[soundPoolSize];
                        hitSoundsB = new SoundPlayer[soundPoolSize];
                        for (int i = 0; i < soundPoolSize; i++) {
                            hitSoundsA[i] = new SoundPlayer();
                            SoundPlayer.load();
                            hitSoundsB[i] = new SoundPlayer();
                            SoundPlayer.load();
                        }
                        // After the last step, the loading-screen images are dropped from the
                        // cache.
                        unloadImage("/l0");
                        loadBgImage = null;
                        unloadImage("/l1");
                        loadBarLeft = null;
                        unloadImage("/l2");
                        loadBarFill = null;
                        unloadImage("/l3");
                        loadFaceImage = null;
                        System.gc();
                        sleepMillis(50L);
                        break;
                    default:
                        break;
                	}

                // Loading finished: switch to the play music, start the fade-in on screen 8, reset
                // the side figures, and set startMode to 1 so saves go to record 1.
                if (loadStep == 0) {
                    if (soundOn) {
                        soundTrack = 1;
                        SoundPlayer.resume();
                        if (sound.mode != soundTrack) {
                            sound.setMode(soundTrack);
                        }
                    }
                    screen = 8;
                    fadeState = 1;
                    startMode = 1;
                    leftFrame = 0;
                    leftFrameDelay = 30;
                    rightFrame = 0;
                    rightFrameDelay = 50;

                    // stageNumber follows level, five levels per stage; for example, level 7 gives
                    // 2.
                    if (level <= 5) {
                        stageNumber = 1;
                    } else if (level <= 10) {
                        stageNumber = 2;
                    } else if (level <= 15) {
                        stageNumber = 3;
                    } else if (level <= 20) {
                        stageNumber = 4;
                    } else if (level <= 25) {
                        stageNumber = 5;
                    } else if (level <= 30) {
                        stageNumber = 6;
                    } else if (level <= 35) {
                        stageNumber = 7;
                    } else if (level <= 40) {
                        stageNumber = 8;
                    }
                }
                break;
            case 6:
                drawGameField(g);
                break;
            case 8:
                drawGameField(g);
                if (fadeScreen(g, fadeState, 0, 0, screenWidth, screenHeight, fadeAlphaStep, fadeDuration, frameMillis)) {
                    fadeState = 0;
                    // The free part ends at level 6: from there play waits until the open item is
                    // paid.
                    screen = (level >= 6 && openButton.first < openButton.last) ? openButton.screen : 6;
                }
                break;
            // Stage finished. levelUp has already moved to the next stage, so the message shows
            // stageNumber − 1: finishing level 5 leaves stageNumber 2 and shows 1.
            case 9:
                drawGameField(g);
                String doneMsg = "恭喜完成第" + (stageNumber - 1) + "关";
                String saveMsg = "是否存档？";
                int boxX = screenWidth >> 1;
                int boxY = (screenHeight >> 1) - (dialogImage.getHeight() >> 1);
                drawImage(g, dialogImage, boxX, boxY, 17);
                int textY = (screenHeight >> 1) - fontHeight;
                drawAnchoredText(g, doneMsg, screenWidth >> 1, textY, 0xFFFF00, 0xCC8F33, 17);
                textY += fontHeight;
                drawAnchoredText(g, saveMsg, screenWidth >> 1, textY, 0xFFFF00, 0xCC8F33, 17);

                if (saveOk) {
                    drawMessageBox(g, "游戏保存成功！");
                    if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                        screen = 15;
                        saveOk = false;
                        unloadLevel();
                    }
                    drawLeftSoftKey(g);
                } else {
                    drawLeftSoftKey(g);
                    drawRightSoftKey(g);
                    // Confirm saves. If an older save exists, screen 19 asks whether to overwrite;
                    // otherwise the game saves now and shows the saved box, and the next confirm
                    // goes to map loading. The level test holds whenever levelUp has opened this
                    // screen.
                    if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                        if (level == 6 || level == 11 || level == 16 || level == 21 || level == 26 || level == 31 || level == 36) {
                            prepareStageStory(g);
                            if (hasSave) {
                                screen = 19;
                                saveOk = false;
                            } else {
                                saveGame(startMode);
                                saveOk = true;
                            }
                        }
                    } else if (lastKey == -7) {
                        // The right soft key skips saving and goes straight to map loading for the
                        // next stage.
                        prepareStageStory(g);
                        screen = 15;
                        unloadLevel();
                    }
                }
                resetKeyState();
                break;
            // Lost. Confirm returns to the title and frees the play assets; titleLoaded false
            // makes drawTitle reload its images.
            case 10:
                drawGameField(g);
                drawMessageBox(g, "闯关失败加油哦");
                drawLeftSoftKey(g);
                if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                    // A pause in play turned the title menu off; the title needs it on.
                    menuActive = true;
                    screen = 3;
                    titleLoaded = false;
                    unloadLevel();
                    subMenuState = -1;
                    resetKeyState();
                }
                break;
            // Asks whether to leave play for the title. The left soft key says yes and switches to
            // the menu music; the right soft key goes back to the pause menu.
            case 12:
                drawGameField(g);
                drawPanel(g);
                drawAnchoredText(g, "是否回到主菜单？", screenWidth >> 1, (screenHeight >> 1) - (fontHeight >> 1), 0xFFFF00, 0xCC8F33, 17);
                drawRightSoftKey(g);
                drawLeftSoftKey(g);
                if (lastKey == -6) {
                    if (soundOn) {
                        soundTrack = 0;
                        if (sound.mode != soundTrack) {
                            sound.setMode(soundTrack);
                        }
                    }
                    subMenuState = -1;
                    menuActive = true;
                    screen = 3;
                    unloadLevel();
                    titleLoaded = false;
                } else if (lastKey == -7) {
                    screen = 4;
                }
                resetKeyState();
                break;
            // Quit confirm from the title. The left soft key shows the exit text on screen 110,
            // and the right soft key returns to the title. Both flags are cleared every frame and
            // set again only when the title comes back, so the title ignores keys while this
            // screen is up.
            case 13:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-1);
                String exitMsg = "是否退出游戏？";
                g.drawString(exitMsg, screenWidth >> 1, (screenHeight >> 1) - (smallFont.getHeight() >> 1), 17);
                g.drawString("是", 3, screenHeight - 3, 36);
                g.drawString("否", screenWidth - 3, screenHeight - 3, 40);

                if (lastKey == -6) {
                    screen = 110;
                } else if (lastKey == -7) {
                    menuActive = true;
                    screen = 3;
                }

                menuActive = false;
                panelOpen = false;

                if (screen == 3) {
                    menuActive = true;
                    panelOpen = true;
                }
                resetKeyState();
                break;
            case 14:
                drawMapScreen(g);
                if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                	// The first confirm shows the stage name over the map. The second starts
                	// loading play (screen 5) and frees the map images under the same keys
                	// loadMapStep used.
                	if (!stageNameShown) {
                        stageNameShown = true;
                    } else {
                        stageNameShown = false;
                        fadeState = 1;
                        screen = 5;

                        unloadImage("/map0");
                        for (int i = 0; i < stageStars.length; i++) {
                            unloadImage("/" + (i + 1) + "-1");
                        }
                        stageStars = null;

                        for (int i = 0; i < stageBalloons.length; i++) {
                            unloadImage("/" + (stageIndex + 1) + "-" + (i + 1));
                        }
                        stageBalloons = null;

                        for (int i = 0; i < 8; i++) {
                            unloadImage("/" + (i + 1) + "-3");
                        }
                        stageMarks = null;
                        textureTop = null;
                        unloadImage("/tx1");
                        unloadImage("/tx2");
                        System.gc();
                    }
                }
                resetKeyState();
                break;
            // Map loading, one loadMapStep phase per frame. loadMapStep sets loadPhase back to 0
            // on its last phase, so 0 after the call means done, and the tip screen follows.
            case 15:
                loadMapStep(g, false);
                if (loadPhase == 0) {
                    tipIndex = -1;
                    lineIndex = 0;
                    lineScrollY = 0;
                    storyIndex = stageIndex;
                    wrappedLines = wrapText(storyLines[storyIndex][lineIndex], 166, g.getFont(), '\n');
                    screen = 16;
                }
                resetKeyState();
                break;
            // Tip screen. Confirm moves to the story and frees the loading background and face
            // images that drawTip used.
            case 16:
                drawTip(g);
                if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                    lineIndex = 0;
                    lineScrollY = 0;
                    storyIndex = stageIndex;
                    screen = 17;

                    wrappedLines = wrapText(storyLines[storyIndex][lineIndex], 166, g.getFont(), '\n');
                    unloadImage("/l0");
                    loadBgImage = null;
                    unloadImage("/l3");
                    loadFaceImage = null;
                    System.gc();
                    sleepMillis(20L);
                }
                resetKeyState();
                break;
            case 17:
                drawStory(g);
                resetKeyState();
                break;
            case 18:
                drawAllCleared(g);
                resetKeyState();
                break;
            // Overwrite prompt. The left soft key saves over the old record and the right soft key
            // skips saving; the saved box, or the skip, leads to map loading.
            case 19:
                drawGameField(g);
                if (saveOk) {
                    drawMessageBox(g, "游戏保存成功！");
                    if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                        screen = 15;
                        saveOk = false;
                        unloadLevel();
                    }
                } else {
                    drawSaveDialog(g);
                    if (lastKey == -6) {
                        saveGame(startMode);
                        saveOk = true;
                    } else if (lastKey == -7) {
                        screen = 15;
                        unloadLevel();
                    }
                }
                resetKeyState();
                break;
            // Open-item text; its scrolling, sending and leaving are handled in run.
            case 99:
                drawGameField(g);
                drawTextScreen(g, 0, 0, screenWidth, screenHeight, null, openButton.label);
                break;
            // Success screen. The solid blue fill covers the overlay and board drawn before it,
            // and confirm resumes play.
            case 103:
                g.setClip(0, 0, screenWidth, screenHeight);
                Drawer.fillRect(g, overlayColor, 0, 0, screenWidth, screenHeight);
                drawGameField(g);

                g.setColor(59, 101, 209);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawAnchoredText(g, "激活成功", screenWidth >> 1, screenHeight >> 1, 0xFFFF00, 0xCC8F33, 17);
                drawLeftSoftKey(g);

                if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                    screen = 6;
                }
                resetKeyState();
                break;
            // Send failed. The left soft key returns to the open screen to try again; the right
            // soft key returns to the title and frees the play assets.
            case 104:
                g.setClip(0, 0, screenWidth, screenHeight);
                Drawer.fillRect(g, overlayColor, 0, 0, screenWidth, screenHeight);
                drawGameField(g);

                if (panelImage == null) {
                	panelImage = loadImage("/k0");
                }
                Image panel = panelImage;
                int panelX = (screenWidth >> 1) - 87;
                int panelY = (screenHeight >> 1) - 90 + 15;
                int panelW = panel.getWidth();
                int halfH = panelY - (panel.getHeight() >> 6);

                g.setClip(panelX, panelY, panelW, halfH);
                drawImage(g, panel, panelX, panelY, 0);
                g.setClip(panelX, panelY + halfH, panelW, halfH);
                drawImage(g, panel, panelX, panelY + halfH - (panel.getHeight() - halfH), 0);

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(-1);

                drawAnchoredText(g, "发送失败", screenWidth >> 1, screenHeight >> 1, 0xFFFF00, 0xCC8F33, 17);
                drawAnchoredText(g, "重试", 3, screenHeight - 3, 0xFFFF00, 0xCC8F33, 36);
                drawAnchoredText(g, "取消", screenWidth - 3, screenHeight - 3, 0xFFFF00, 0xCC8F33, 40);

                if (lastKey == -7) {
                    screen = 3;
                    menuActive = true;
                    titleLoaded = false;
                    subMenuState = -1;
                    unloadLevel();
                }

                if (lastKey == -6) {
                    screen = 99;
                }
                resetKeyState();
                break;
            // Exit text; run reacts to its soft keys.
            case 110:
                g.setClip(0, 0, screenWidth, screenHeight);
                String[] exitLines = wrapText(exitMessage, screenWidth, smallFont, '\n');
                drawExitDialog(g, screenWidth, screenHeight, exitLines);
                break;
        }
        g.setColor(-1);
    }
	
	/**
	 * Sets stageIndex from level, five levels per stage, and wraps the first story line for that
	 * stage.
	 */
	private void prepareStageStory(Graphics g) {
		if (level <= 5) {
			stageIndex = 0;
		} else if (level <= 10) {
			stageIndex = 1;
		} else if (level <= 15) {
			stageIndex = 2;
		} else if (level <= 20) {
			stageIndex = 3;
		} else if (level <= 25) {
			stageIndex = 4;
		} else if (level <= 30) {
			stageIndex = 5;
		} else if (level <= 35) {
			stageIndex = 6;
		} else if (level <= 40) {
			stageIndex = 7;
		}
		
    	lineIndex = 0;
    	lineScrollY = 0;
    	storyIndex = stageIndex;
    	wrappedLines = wrapText(storyLines[storyIndex][lineIndex], 166, g.getFont(), '\n');
        
        fadeState = 1;
    }
	
	/**
	 * Centres dialogImage on the screen: anchor 17 is horizontal centre plus top, placed half the
	 * image height above centre. The message is centred on the box.
	 */
	private void drawMessageBox(Graphics g, String message) {
        int cx = screenWidth >> 1;
        int cy = (screenHeight >> 1) - (dialogImage.getHeight() >> 1);
        drawImage(g, dialogImage, cx, cy, 17);
        cy = screenHeight >> 1;
        drawAnchoredText(g, message, screenWidth >> 1, cy - (fontHeight >> 1), 0xFFFF00, 0xCC8F33, 17);
	}
	
	/**
	 * Final screen after level 40: the board, a panel drawn in two clipped parts, and the closing
	 * message cut into fixed-count lines. Confirm returns to the title and frees the play assets.
	 */
	private void drawAllCleared(Graphics g) {
        drawGameField(g);

        if (panelImage == null) {
        	panelImage = loadImage("/k0");
        }
        Image panel = panelImage;
        int panelX = (screenWidth >> 1) - 83;
        int panelY = (screenHeight >> 1) - 90;
        panelY += 15;
        int panelW = panel.getWidth();
        int halfH = panelY - (panel.getHeight() >> 6);

        g.setClip(panelX, panelY, panelW, halfH);
        drawImage(g, panel, panelX, panelY, 0);

        g.setClip(panelX, panelY + halfH, panelW, halfH);
        int lowerY = panelY + halfH - (panel.getHeight() - halfH);
        drawImage(g, panel, panelX, lowerY, 0);

        g.setClip(0, 0, screenWidth, screenHeight);

        panelX += 20;
        panelY += 60;

        int textWidth = panelW - 40;
        // Characters per line, treating every glyph as charWidth wide. For example, a 200 px panel
        // leaves 160 px, which is 13 glyphs at 12 px.
        int lineChars = textWidth / charWidth;
        String msgFull = "恭喜您已通关,请期待更精彩的下一版本！";

        int charIndex = 0;
        int msgLen = msgFull.length();
        while (charIndex < msgLen) {
            int lineEnd = charIndex + lineChars;
            String line;
            if (lineEnd > msgLen) {
                line = msgFull.substring(charIndex, msgLen);
            } else {
                line = msgFull.substring(charIndex, lineEnd);
            }
            drawOutlinedText(g, line, panelX, panelY, 0xFFFF00, 0xCC8F33);
            panelY += fontHeight;
            charIndex += lineChars;
        }

        if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
            menuActive = true;
            titleLoaded = false;
            screen = 3;
            unloadLevel();
        }
        resetKeyState();
    }

    private void drawSaveDialog(Graphics g) {
        drawPanel(g);
        drawAnchoredText(g, "是否覆盖以前存档？", screenWidth >> 1, (screenHeight >> 1) - (fontHeight >> 1), 0xFFFF00, 0xCC8F33, 17);
        drawRightSoftKey(g);
        drawLeftSoftKey(g);
    }
	
	/**
	 * Draws the stage map with the current stage's balloon, a star on each earlier stage and a
	 * blinking mark, easing the map toward the current stage. It shows the stage name once the
	 * first confirm has been pressed.
	 */
	private void drawMapScreen(Graphics g) {
		int mapStartY;

	    // Vertical easing, one pixel per frame: stage 7 down to 62, stage 6 up to 120, stage 5 up
	    // to 102, stages 3–4 down to 22, stages 1–2 up to 62, and stage 0 stays put. A downward
	    // ease that starts below its floor snaps to it at once, so 0 becomes 22.
	    if (stageIndex >= 7) {
	        mapScrollY--;
	        if (mapScrollY < 62) {
	            mapScrollY = 62;
	        }
	    } else if (stageIndex >= 6) {
	        if (++mapScrollY > 120) {
	            mapScrollY = 120;
	        }
	    } else if (stageIndex >= 5) {
	        if (++mapScrollY > 102) {
	            mapScrollY = 102;
	        }
	    } else if (stageIndex >= 3) {
	        mapScrollY--;
	        if (mapScrollY < 22) {
	            mapScrollY = 22;
	        }
	    } else if (stageIndex > 0) {
	        if (++mapScrollY > 62) {
	            mapScrollY = 62;
	        }
	    }

	    int mapRightBound = stageSpots[stageIndex][0] + stageBalloons[0].getWidth();

	    // Scrolls horizontally only when the spot plus the balloon width passes the right edge. It
	    // moves left until the spot is at screen centre, so spot x 313 on a 240 px screen targets
	    // −193. For stage 7 the extra step and the −40 clamp hold the map at −40 once it gets
	    // there.
	    if (mapRightBound > screenWidth) {
	        short target = (short) (-(stageSpots[stageIndex][0] - (screenWidth >> 1)));
	        if (mapScrollX > target) {
	            mapScrollX--;
	        } else {
	            mapScrollX = target;
	        }

	        if (stageIndex == 7) {
	            mapScrollX--;
	            if (mapScrollX <= -40) {
	                mapScrollX = -40;
	            }
	        }
	    }

	    mapStartY = -120 + mapScrollY;
	    drawImage(g, mapImage, mapScrollX, mapStartY, 0);
	    
	    // stageStars has stageIndex entries, one per earlier stage, drawn at those stages' spots.
	    if (stageIndex > 0) {
	        for (int i = 0; i < stageStars.length; i++) {
	            drawImage(g, stageStars[i], mapScrollX + stageSpots[i][0], stageSpots[i][1] - 120 + mapScrollY, 0);
	        }
	    }

	    drawImage(g, stageBalloons[animationIndex], mapScrollX + stageSpots[stageIndex][0], 
	    		stageSpots[stageIndex][1] - 120 + mapScrollY, 0);
	    animationIndex++;
	    if (animationIndex >= stageBalloons.length) {
	    	animationIndex = 0;
	    }

	    // The mark shows on one frame in every 26: the counter runs 125 down by 5, and the mark is
	    // drawn when it reaches 0.
	    if (blinkCounter <= 0) {
	        blinkCounter = 125;
	        drawImage(g, stageMarks[stageIndex], mapScrollX + stageSpots[stageIndex][0], 
	        		stageSpots[stageIndex][1] - 120 + mapScrollY, 0);
	    } else {
	    	blinkCounter -= 5;
	    }

	    if (stageNameShown) {
	        drawMessageBox(g, levelNames[stageIndex]);
	    }
	}

	
	/**
	 * Draws panelImage at the screen centre (anchor 3 is horizontal plus vertical centre),
	 * reloading it if an unload has cleared it.
	 */
	private void drawPanel(Graphics g) {
        if (panelImage == null) {
            panelImage = loadImage("/k0");
        }

        int cx = screenWidth >> 1;
        int cy = screenHeight >> 1;

        g.setClip(0, 0, screenWidth, screenHeight);
        drawImage(g, panelImage, cx, cy, 3);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

	/**
	 * Draws the title with rising bubble sprites and the menu entry under the cursor, and handles
	 * the title keys while menuActive is set. Starting a game sets the level and stage, frees the
	 * title images and goes to map loading.
	 */
	private void drawTitle(Graphics g) {
	    // titleLoaded false means the title assets need loading. Screens returning to the title
	    // clear it to force this reload.
	    if (!titleLoaded) {
	        titleLoaded = true;
	        titleImage = loadImage("/title");

	        if (selectorImage == null) {
	            selectorImage = loadImage("/sel");
	        }

	        spriteFrames = new Image[2];
	        spriteFrames[0] = loadImage("/q0");
	        spriteFrames[1] = loadImage("/q1");
	        arrowImage = loadImage("/jx");

	        if (menuImage == null) {
	            menuImage = loadImage("/menu");
	            if (okImage == null) {
	                okImage = loadImage("/ok");
	            }
	            exitImage = loadImage("/exit");

	            // Six scattered sprites are added only on the very first load, while menuImage is
	            // still null.
	            for (int i = 0; i < 6; i++) {
	                Sprite sprite = new Sprite();
	                sprite.x = (short) randomInt(2, 0, screenWidth);
	                sprite.y = (short) randomInt(2, 0, screenHeight);
	                sprites.add(sprite);
	            }
	        }
	    }

	    drawImage(g, titleImage, 0, 0, 0);

	    int count = sprites.items.length;
	    int i = 0;
	    while (i < count) {
	        Sprite sprite = (Sprite) sprites.items[i];
	        drawImage(g, spriteFrames[sprite.frame], sprite.x, sprite.y, 0);
	        // Each sprite toggles its frame every 6 frames and rises 2 px per frame.
	        if (sprite.timer <= 0) {
	            sprite.timer = 5;
	            if (sprite.frame == 0) {
	                sprite.frame = 1;
	            } else if (sprite.frame == 1) {
	                sprite.frame = 0;
	            }
	        } else {
	            sprite.timer--;
	        }
	        sprite.y -= 2;

	        // Bubbles that floated off the top are dropped; the list shifts, so stay on this index.
	        if (sprite.y < -30) {
	            sprites.remove(sprite);
	            count = sprites.items.length;
	            continue;
	        }
	        i++;
	    }

	    if (spawnTimer <= 0) {
	        spawnTimer = 20;
	        Sprite newSprite = new Sprite();
	        newSprite.x = (short) randomInt(2, 0, screenWidth);
	        newSprite.y = screenHeight;
	        sprites.add(newSprite);
	    } else {
	        spawnTimer--;
	    }

	    // Continue with no save is drawn with arrowImage instead of its row of the menu strip.
	    if (pointerIndex == 1 && !hasSave) {
	        drawImage(g, arrowImage, (screenWidth >> 1) - 32, screenHeight - 35, 0);
	    } else {
	        drawImageRegion(g, menuImage, 0, pointerIndex * 17, 63, 17, 0, 
	                (screenWidth >> 1) - 32, screenHeight - 35, 0);
	    }

	    drawImage(g, selectorImage, (screenWidth >> 1) - 52 - 8 - titleShift, screenHeight - 37, 0);
	    drawImageRegion(g, selectorImage, 0, 0, 22, 20, 2, (screenWidth >> 1) + 35 + titleShift, screenHeight - 37, 0);

	    titleShift++;
	    if (titleShift >= 5) {
	        titleShift = 0;
	    }

	    if (!menuActive) {
	        return;
	    }

	    if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
	        switch (pointerIndex) {
	            // New game: level 1, and startMode 0 makes loading step 2 build a fresh board with
	            // resetGame.
	            case 0:
	                startMode = 0;
	                level = 1;
	                screen = 15;
	                stageNumber = 1;
	                initLevel(g);
	                pointerIndex = 1;
	                mapScrollX = 0;
	                mapScrollY = 0;
	                unloadTitle();
	                saveLoaded = true;
	                break;
	            // Continue works only with a save. level comes from the record, and saveLoaded
	            // false makes loading step 2 restore the saved board.
	            case 1:
	                if (hasSave) {
	                    startMode = 1;
	                    screen = 15;
	                    pointerIndex = 1;
	                    bubbleKinds = 3;
	                    level = savedLevel;
	                    initLevel(g);
	                    mapScrollX = 0;
	                    mapScrollY = 0;
	                    unloadTitle();
	                    saveLoaded = false;
	                }
	                break;
	            // Opens exitUrl through the MIDlet, then ends the run loop.
	            case 2:
	                try {
						MainMIDlet.instance.platformRequest(exitUrl);
					} catch (Exception e) {
					}
	                keepRunning = false;
	                break;
	            case 3:
	                menuActive = false;
	                subMenuState = 0;
	                helpScrollY = 0;
	                break;
	            case 4:
	                menuActive = false;
	                subMenuState = 1;
	                break;
	            case 5:
	                menuActive = false;
	                subMenuState = 2;
	                helpScrollY = 0;
	                break;
	            case 7:
	            	menuActive = false;
	            	subMenuState = 3;
	            	break;
	            case 9:
	            	menuActive = false;
                    screen = 13;
	            	break;
	            default:
	                break;
	        }
	        resetKeyState();
	        
	    } else if (lastKey == -3 || lastKey == 52 || lastKey == -1 || lastKey == 50) {
	    	// Up or left moves back, wrapping from 0 to 9 and skipping 8, 7 and 6, so 9 goes
	    	// straight to 5.
	    	pointerIndex--;
	    	if (pointerIndex < 0) {
	    		pointerIndex = 9;
	    	}
	    	
	    	if (pointerIndex == 8) {
	    		pointerIndex = 7;
	    	}
	    	if (pointerIndex == 7) {
	    		pointerIndex = 6;
	    	}
	    	if (pointerIndex == 6) {
	    		pointerIndex = 5;
	    	}
	    	resetKeyState();
	    } else if (lastKey == -4 || lastKey == 54 || lastKey == -2 || lastKey == 56) {
	        pointerIndex++;
	        if (pointerIndex == 6) {
	        	pointerIndex = 7;
	        }
	        if (pointerIndex == 7) {
	        	pointerIndex = 8;
	        }
	        if (pointerIndex == 8) {
	        	pointerIndex = 9;
	        }
	        if (pointerIndex > 9) {
            	pointerIndex = 0;
	        }
	        resetKeyState();
	    }
	}

	/**
	 * Maps level to stageIndex and stageNumber, five levels per stage (level 12 gives 2 and 3),
	 * and wraps the first line of that stage's story. Levels above 40 leave both values unchanged.
	 */
	private void initLevel(Graphics g) {
		if (level <= 5) {
			stageIndex = 0;
			stageNumber = 1;
		} else if (level <= 10) {
			stageIndex = 1;
			stageNumber = 2;
		} else if (level <= 15) {
			stageIndex = 2;
			stageNumber = 3;
		} else if (level <= 20) {
			stageIndex = 3;
			stageNumber = 4;
		} else if (level <= 25) {
			stageIndex = 4;
			stageNumber = 5;
		} else if (level <= 30) {
			stageIndex = 5;
			stageNumber = 6;
		} else if (level <= 35) {
			stageIndex = 6;
			stageNumber = 7;
		} else if (level <= 40) {
			stageIndex = 7;
			stageNumber = 8;
		}
		
    	lineIndex = 0;
    	lineScrollY = 0;
    	storyIndex = stageIndex;
    	wrappedLines = wrapText(storyLines[storyIndex][lineIndex], 166, g.getFont(), '\n');
	}
	
	/**
	 * Drops the title images from the cache and from the fields. drawTitle reloads them when
	 * titleLoaded is false; the menu strip, selector and soft-key images are kept.
	 */
	private void unloadTitle() {
		titleImage = null;
        unloadImage("/title");

        spriteFrames[0] = null;
        unloadImage("/q0");

        spriteFrames[1] = null;
        unloadImage("/q1");
        spriteFrames = null;

        unloadImage("/jx");
        arrowImage = null;
	}
	
	/**
	 * Releases every image and sound player that play loading on screen 5 created. It expects all
	 * of them to exist, so it runs only on screens reached after loading has completed.
	 */
	private void unloadLevel() {
		backdropImage = null;
		unloadImage(backdropPath);
		pointerImageA = null;
        unloadImage("/d1");
        pointerImageB = null;
        unloadImage("/d2");
        for (int i = 0; i < 8; i++) {
        	bubbleImages[i] = null;
        	unloadImage("/p" + i);
        }
        bubbleImages = null;
        stageMusic.release();
        stageMusic = null;
        cursorImage = null;
        unloadImage("/v");
        hudImages[0] = null;
        unloadImage("/k1");
        hudImages[1] = null;
        unloadImage("/rect3");
        hudImages[2] = null;
        unloadImage("/s0");
        hudImages[3] = null;
        unloadImage("/s1");
        hudImages[4] = null;
        unloadImage("/f0");
        hudImages[5] = null;
        unloadImage("/f1");
        hudImages = null;
        leftFrames[0] = null;
        unloadImage("/s0_0");
        leftFrames[1] = null;
        unloadImage("/s0_1");
        leftFrames[2] = null;
        unloadImage("/s0_2");
        leftFrames = null;
        rightFrames[0] = null;
        unloadImage("/s1_0");
        rightFrames[1] = null;
        unloadImage("/s1_1");
        rightFrames[2] = null;
        unloadImage("/s1_2");
        rightFrames = null;
        panelImage = null;
        unloadImage("/k0");
        dialogImage = null;
        unloadImage("/k9");
        for (int i = 0; i < soundPoolSize; i++) {
        	popSoundsA[i].release();
        	popSoundsA[i] = null;
        	popSoundsB[i].release();
        	popSoundsB[i] = null;
        }
        popSoundsA = null;
        popSoundsB = null;
        for (int i = 0; i < soundPoolSize; i++) {
        	hitSoundsA[i].release();
        	hitSoundsA[i] = null;
        	hitSoundsB[i].release();
        	hitSoundsB[i] = null;
        }
        hitSoundsA = null;
        hitSoundsB = null;
        System.gc();
        sleepMillis(50L);
	}
	
	/**
	 * Draws the overlay chosen by subMenuState over the title or the pause panel and handles its
	 * keys. Leaving an overlay sets menuActive and panelOpen, which returns the keys to whichever
	 * menu lies underneath.
	 */
	private void drawSubMenu(Graphics g) {
        switch (subMenuState) {
	        case 0: {
	            drawPanel(g);
	            drawRightSoftKey(g);
	            drawOutlinedText(g, "游戏帮助", (screenWidth >> 1) - 2 * charWidth, 40, 0xFFFF00, 0xCC8F33);
	
	            int viewWidth = screenWidth - 120;
	            int viewHeight = screenHeight - 120;
	            int lineTotal = 0;
	            // Lines are cut by glyph count, not by measured width: with viewWidth 200 and 12
	            // px glyphs, each line takes 16 characters.
	            int charsPerLine = viewWidth / charWidth;
		
		        g.setColor(0xFFFF00);
		        g.setClip(50, 70, viewWidth + 90, viewHeight);
		
		        int lineY = 70 - helpScrollY;
		        
		        for (int i = 0; i < helpLines.length; i++) {
		        	int totalChars = helpLines[i].length();
		            for (int charPos = 0; charPos < totalChars; charPos += charsPerLine) {
		                if (charPos + charsPerLine > totalChars) {
		                    g.drawString(helpLines[i].substring(charPos, totalChars), 50, lineY, 0);
		                } else {
		                    g.drawString(helpLines[i].substring(charPos, charPos + charsPerLine), 50, lineY, 0);
		                }
		
		                // Line pitch is 1.5 × fontHeight − 5, for example 19 px for a 16 px font.
		                lineY += (3 * fontHeight >> 1) - 5;
		                lineTotal++;
	            	}
	        	}
		
		        if (helpScrollY > 0) {
		        	drawImageRegion(g, selectorImage, 0, 0, 22, 20, 6, 265, 70, 0);
		        }
		
		        // The up arrow shows while the text is scrolled. The down arrow shows while the
		        // content, estimated as lineTotal × fontHeight against 160 px, still extends below
		        // the view.
		        int visibleLines = 160 / fontHeight;
		        if (helpScrollY - 10 < (lineTotal - visibleLines) * fontHeight) {
		        	drawImageRegion(g, selectorImage, 0, 0, 22, 20, 5, 265, 120, 0);
		        }
	
		        if (lastKey == -7) {
		        	menuActive = true;
		        	panelOpen = true;
		            subMenuState = -1;
		        } else if (lastKey == -1 || lastKey == 50) {
		            if (helpScrollY > 0) {
		            	helpScrollY -= 10;
		            }
		        } else if (lastKey == -2 || lastKey == 56) {
		            if (helpScrollY - 80 < (lineTotal - visibleLines) * fontHeight) {
		            	helpScrollY += 10;
		            }
		        }
	
		        resetKeyState();
		        g.setClip(0, 0, screenWidth, screenHeight);
        		break;
	        }
	        // Volume overlay with the same gauge as the intro screen. Confirm frees the icons and
	        // returns; other keys go to adjustVolume.
	        case 1: {
	            drawPanel(g);
	            drawOutlinedText(g, "游戏设置", (screenWidth >> 1) - 2 * charWidth, 40, 0xFFFF00, 0xCC8F33);
	            if (musicIcon0 == null) {
	            	musicIcon0 = loadImage("/music0");
	            	musicIcon1 = loadImage("/music1");
	            }
	            
	            int centerY = (screenHeight >> 1) - 26;
	            
	            int centerX = (screenWidth - musicIcon0.getWidth()) >> 1;
	            centerX += (charWidth << 1) + 10;
	        	drawOutlinedText(g, "音乐：", centerX - charWidth * 3, centerY + 25, 0xFFFF00, 0xCC8F33);
	        	drawImage(g, selectorImage, centerX - charWidth * 3 - 30, centerY + 10 + fontHeight - 6, 0);
	
	        	g.drawImage(musicIcon0, centerX, centerY + 5, 0);
	        	g.setColor(0x00FF00);
	
	        	int musicLevel = sound.volume / 20;
	        	if (musicLevel == 5) {
	                drawImage(g, musicIcon1, centerX, centerY + 5, 0);
	            } else {
	            	drawImageRegion(g, musicIcon1, 0, 0, 39 + musicLevel * 9, 43, 0, centerX, centerY + 5, 0);
	            }
	            drawLeftSoftKey(g);
	
	            if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
	                musicIcon0 = null;
	                musicIcon1 = null;
	                unloadImage("/music0");
	                unloadImage("/music1");
	            	menuActive = true;
	            	panelOpen = true;
	                subMenuState = -1;
	                System.gc();
	                sleepMillis(10L);
	            } else {
	                adjustVolume();
	            }
	            
	            resetKeyState();
	            break;
	        }
	        // About text: centred lines at fontHeight pitch, with the same scrolling and arrows as
	        // help.
	        case 2: {
	        	drawPanel(g);
	            drawRightSoftKey(g);
	            drawOutlinedText(g, "游戏关于", (screenWidth >> 1) - 2 * charWidth, 40, 0xFFFF00, 0xCC8F33);
	
	            int viewWidth = screenWidth - 120;
	            int viewHeight = screenHeight - 120;
	            int lineTotal = 0;
	            
	            g.setColor(0xFFFF00);
	            g.setClip(50, 70, viewWidth + 90, viewHeight);
	
	            int lineY = 70 - helpScrollY;
	            
	            for (int i = 0; i < aboutLines.length; i++) {
	            	g.drawString(aboutLines[i], screenWidth >> 1, lineY, 17);
	            	lineY += fontHeight;
	            	lineTotal++;
	        	}
	
	        	drawRightSoftKey(g);
	
	        	if (helpScrollY > 0) {
	        		drawImageRegion(g, selectorImage, 0, 0, 22, 20, 6, 265, 70, 0);
	            }
	
	        	int visibleLines = 160 / fontHeight;
	        	if (helpScrollY < (lineTotal - visibleLines) * fontHeight) {
	        		drawImageRegion(g, selectorImage, 0, 0, 22, 20, 5, 265, 120, 0);
	            }
	
	            if (lastKey == -7) {
	                menuActive = true;
	                panelOpen = true;
	                subMenuState = -1;
	            } else if (lastKey == -1 || lastKey == 50) {
	                if (helpScrollY > 0) {
	                	helpScrollY -= 10;
	                }
	            } else if (lastKey == -2 || lastKey == 56) {
	                if (helpScrollY - 50 < (lineTotal - visibleLines) * fontHeight) {
	                	helpScrollY += 10;
	                }
	            }
	            resetKeyState();
	            g.setClip(0, 0, screenWidth, screenHeight);
	            break;
	        }
	        // States 3 and 4 draw nothing and wait for a confirm. 3 hands keys back to the title,
	        // and 4 reopens the pause panel.
	        case 3:
	        	if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                    subMenuState = -1;
                    menuActive = true;
                }
	        	
	        	resetKeyState();
	        	break;
	        case 4:
	        	if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                    subMenuState = -1;
                    panelOpen = true;
                }
	        	
	        	resetKeyState();
	        	break;
	        // Save prompt from the pause menu. The left soft key saves and reopens the panel,
	        // where the saved box appears; the right soft key just reopens the panel. Without
	        // either key, saveOk is cleared each frame.
	        case 5:
	        	drawSaveDialog(g);
	 	        if (lastKey == -6) {
	 	            saveGame(startMode);
	 	            saveOk = true;
	 	            panelOpen = true;
	 	        } else if (lastKey == -7) {
	 	            screen = 4;
	 	            panelOpen = true;
	 	        } else {
	 	            saveOk = false;
	 	        }
	 	        resetKeyState();
	        	break;
	        default:
	            break;
        }
	}

	/**
	 * Draws the story over the map, using the same map easing as drawMapScreen, with a dialog card
	 * showing the speaker name and two lines of speech. Confirm steps through the speech; after
	 * the stage's last entry it goes to the map screen.
	 */
	private void drawStory(Graphics g) {
		int buttonY;
		
		if (stageIndex >= 7) {
			mapScrollY--;

		    if (mapScrollY < 62) {
		    	mapScrollY = 62;
		    }
		} else if (stageIndex >= 6) {
			mapScrollY++;

			if (mapScrollY > 120) {
				mapScrollY = 120;
			}
		} else {
			if (stageIndex >= 5) {
				mapScrollY += 1;
		            
				if (mapScrollY > 102) {
					mapScrollY = 102;
				}
		    } else {
		    	if (stageIndex >= 3) {
		    		mapScrollY--;
		                
		    		if (mapScrollY < 22) {
		    			mapScrollY = 22;
		    		}
		        } else {
		        	if (stageIndex > 0) {
		        		mapScrollY++;
			                
		        		if (mapScrollY > 62) {
		        			mapScrollY = 62;
		        		}
		            }
		        }
		    }
		}
	    
	    if (stageSpots[stageIndex][0] + stageBalloons[0].getWidth() > screenWidth) {
	        short target = (short) (-(stageSpots[stageIndex][0] - (screenWidth >> 1)));
	        if (mapScrollX > target) {
	            mapScrollX--;
	        } else {
	            mapScrollX = target;
	        }

	        if (stageIndex == 7) {
	            mapScrollX--;
	            if (mapScrollX <= -40) {
	                mapScrollX = -40;
	            }
	        }
	    }

	    int mapStartY = -120 + mapScrollY;
	    drawImage(g, mapImage, mapScrollX, mapStartY, 0);
	    
	    // Stars for the earlier stages, as on the map.
	    if (stageIndex >= 0) {
	        for (int i = 0; i < stageStars.length; i++) {
	            drawImage(g, stageStars[i], mapScrollX + stageSpots[i][0], 
	            		stageSpots[i][1] - 120 + mapScrollY, 0);
	        }
	    }
	    
	    drawImage(g, stageBalloons[animationIndex], mapScrollX + stageSpots[stageIndex][0], 
	    		stageSpots[stageIndex][1] - 120 + mapScrollY, 0);

        if (dialogImage == null) {
        	dialogImage = loadImage("/k9");
        }

        int cardX = (screenWidth >> 1) - 112;
        int cardY = (screenHeight >> 1) - 90;
        cardY += 15;

        int textOffset = cardY - (dialogImage.getHeight() >> 1);

        g.setClip(0, 0, screenWidth, screenHeight);

        buttonY = cardY + 130;
        drawImageRegion(g, textureTop, 0, 0, textureTop.getWidth(), textureTop.getHeight(), 
        		2, 40, buttonY, 36);

        drawImage(g, textureBottom, screenWidth - 40, buttonY, 40);
        drawImage(g, dialogImage, cardX, cardY + 123, 0);

        // The second character of the tag picks which name is written and its colours: green for
        // one speaker, yellow for the other.
        String tag = speakerTags[storyIndex][lineIndex].substring(1, 2);

        if (tag.equals("啵")) {
            drawOutlinedText(g, "小啵：", charWidth + 52, cardY + 133 + textOffset, 0x5AFF7B, 0x08425A);
        } else if (tag.equals("呱")) {
            drawOutlinedText(g, "小呱：", charWidth + 52, cardY + 133 + textOffset, 0xFFFF00, 0xCC8F33);
        }

        int lineStartX = 4 * charWidth + 52;
        int lineStartY = cardY + 133 + textOffset;

        int lineH = g.getFont().getHeight();
        // Speech is clipped to a box 214 px wide and two font lines high.
        g.setClip(lineStartX, lineStartY, 214, lineH << 1);

        for (int i = 0; i < wrappedLines.length; i++) {
            int drawY = lineStartY - (lineScrollY * lineH) + i * lineH;
            drawOutlinedText(g, wrappedLines[i], lineStartX, drawY, 0xFEFFFF, 0x08425A);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        drawLeftSoftKey(g);

        // For example, five wrapped lines are shown as 0–1, then 2–3, then 4 alone. The next
        // confirm moves to the next entry or, after the last entry, to the map.
        if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
            int totalLines = wrappedLines.length;
            // Two lines are visible at a time; scroll before moving to the next speech.
            if (lineScrollY < totalLines - 2) {
                if (totalLines - lineScrollY > 1) {
                    lineScrollY += 2;
                } else {
                    lineScrollY++;
                }
            } else {
                if (lineIndex >= storyLines[storyIndex].length - 1) {
                    screen = 14;
                } else {
                    lineIndex++;
                    lineScrollY = 0;
                    wrappedLines = wrapText(storyLines[storyIndex][lineIndex], 166, g.getFont(), '\n');
                }
            }
        }
	}
	
	/**
	 * Splits text into lines no wider than maxWidth in font, and also breaks at each newline
	 * character, which is dropped. Each pass of the outer loop adds one line and bumps lineCount,
	 * so lineCount ends equal to the result length. A line always takes at least one character,
	 * even if that character alone is wider than maxWidth.
	 */
	private static String[] wrapText(String text, int maxWidth, Font font, char newline) {
		lineCount = 0;
		
		Vector lines = new Vector();
		int charIndex = 0;
		int length = text.length();

		while (charIndex < length) {
			lineCount++;
			// A break character at the start of a line gives an empty line, so two in a row
			// produce a blank line.
			if (text.charAt(charIndex) == newline) {
				lines.addElement("");
				charIndex++;
			} else {
				boolean lineBreak = false;

				for (int offset = 1; charIndex + offset < length; offset++) {
					if (text.charAt(charIndex + offset) == newline) {
						lines.addElement(text.substring(charIndex, charIndex + offset));
						charIndex += offset + 1;
						lineBreak = true;
						break;
					}

					int charStartIndex = charIndex;

					// Measures the candidate line including the next character; once that exceeds
					// maxWidth, the line ends before it. With 12 px glyphs and 166 px, 14 glyphs
					// measure 168, so 13 are kept.
					if (font.charsWidth(text
							.toCharArray(), charStartIndex,
							offset + 1) > maxWidth) {
						lines.addElement(text.substring(charStartIndex, charStartIndex + offset));
						charIndex += offset;
						lineBreak = true;
						break;
					}
				}
				// No break was found before the end, so the rest of the text becomes the last
				// line.
				if (!lineBreak) {
					lines.addElement(text.substring(charIndex));
					break;
				}
			}
		}

		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}
	
	/**
	 * Tip screen. It picks a random tip once, index 0 to 6, and writes it in fixed-count lines
	 * over the loading background and face image, clipped to the face image's height.
	 */
	private void drawTip(Graphics g) {
		drawImage(g, loadBgImage, 0, 0, 0);
        drawImage(g, loadFaceImage, screenWidth >> 1, screenHeight >> 1, 3);
        
        String titleStr = "你知道吗？";
        int titleLeftMargin = (screenWidth >> 1) - 2 * charWidth;
        drawOutlinedText(g, titleStr, titleLeftMargin, 50, 0xFFFF00, 0xCC8F33);
        
        if (tipIndex == -1) {
        	tipIndex = (byte) randomInt(2, 0, 7);
        }
        
        int contentTop = 75;
        int contentWidth = screenWidth - 120;
        int contentHeight = loadFaceImage.getHeight();
        
        int charsPerLine = contentWidth / charWidth;
        g.setColor(0);
        g.setClip(65, contentTop, contentWidth + 10, contentHeight);
        int charCount = tipLines[tipIndex].length();
        int lineTop = contentTop;
        
        for (int n = 0; n < charCount; n += charsPerLine) {
            if (n + charsPerLine > charCount) {
                g.drawString(tipLines[tipIndex].substring(n, charCount), 65, lineTop, 0);
            } else {
                g.drawString(tipLines[tipIndex].substring(n, n + charsPerLine), 65, lineTop, 0);
            }
            lineTop += fontHeight;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawLeftSoftKey(g);
	}
	
	private static void drawLeftSoftKey(Graphics g) {
		drawImage(g, okImage, 0, screenHeight - 28, 0);
	}

	private static void drawRightSoftKey(Graphics g) {
		drawImage(g, exitImage, screenWidth - 28, screenHeight - 28, 0);
    }
	
	/**
	 * Draws the play field and also advances it: the aim dots march, flying bubbles move and stick
	 * through stepBubble, and the side figures and the next-bubble ring blink. On screens other
	 * than 6, a level above 40 switches to the final screen 18.
	 */
	private void drawGameField(Graphics g) {
		drawImage(g, backdropImage, 0, 0, 0);

		drawImage(g, hudImages[0], 0, 0, 0);
		drawImage(g, hudImages[2], 50, 8, 0);
		drawOutlinedText(g, String.valueOf(stageNumber), 85, 7, 0xFFFF00, 0xCC8F33);
		drawImage(g, hudImages[3], 120, 8, 0);
		drawOutlinedText(g, String.valueOf(score), 155, 7, 0xFFFF00, 0xCC8F33);
		int cannonX = (screenWidth >> 1) - 52;
		drawImage(g, hudImages[4], cannonX, screenHeight - 55, 0);
		
		// Each dot moves 2 px further along the path per frame and swaps image every 3 frames.
		// Every 5 frames Aimer.tick reaches 10 and all dots step back 10, so the dots appear to
		// crawl forward in a loop.
		int aimCount = aimDots.items.length;
        for (int i = 0; i < aimCount; i++) {
        	Aimer a = (Aimer) aimDots.items[i];
            int stepX = MathUtil.multiply(MathUtil.toFixed(a.step), MathUtil.cos(a.angle));
            int stepY = MathUtil.multiply(MathUtil.toFixed(a.step), MathUtil.sin(a.angle));

            // The +10 centres each dot on the 20 px bubble. Dots are drawn only between the walls
            // and below trajectoryLimit.
            int drawX = MathUtil.toInt(a.originX + stepX) + 10;
            int drawY = MathUtil.toInt(a.originY - stepY) + 10;

            if (drawX >= 20 && drawX <= screenWidth - 20
                    && drawY > trajectoryLimit) {
                if (a.state == 0) {
                    g.drawImage(pointerImageA, drawX - 3, drawY - 3, 0);
                } else if (a.state == 1) {
                    g.drawImage(pointerImageB, drawX - 3, drawY - 3, 0);
                }
            }

            a.step += 2;
            a.frame++;
            if (a.frame == 3) {
                a.frame = 0;
                if (a.state == 0) {
                    a.state = 1;
                } else if (a.state == 1) {
                    a.state = 0;
                }
            }
        }

		Aimer.tick += 2;
		if (Aimer.tick >= 10) {
			for (int i = 0; i < aimCount; i++) {
				Aimer a = (Aimer) aimDots.items[i];
				a.step -= 10;
			}
			Aimer.tick = 0;
		}
		
		int flyingCount = flyingBubbles.items.length;
		if (screen != 0) {
			boolean stuck = false;
			int index = 0;
			while (index < flyingCount) {
				Bubble b = (Bubble) flyingBubbles.items[index];
				// Normal movement is two 10 px sub-steps per frame. The position is recomputed
				// from the leg's origin and distance along the current side's angle, converted
				// from degrees by × piFixed / 180. stepBubble then either sticks the bubble,
				// lengthens distance by 10, or starts a new leg at a wall.
				if (!forceStep) {
					for (int i = 0; i < 2; i++) {
						int sideAngle = 0;
						if (b.side == 0) {
							sideAngle = b.leftAngle;
						} else if (b.side == 1) {
							sideAngle = b.rightAngle;
						}
						int angle = MathUtil.divide(MathUtil.multiply(MathUtil.toFixed(sideAngle), MathUtil.piFixed), MathUtil.toFixed(180));
						int stepX = MathUtil.multiply(MathUtil.toFixed(b.distance), MathUtil.cos(angle));
						int stepY = MathUtil.multiply(MathUtil.toFixed(b.distance), MathUtil.sin(angle));
						b.posX = b.originX + stepX;
						b.posY = b.originY - stepY;
						b.x = MathUtil.toInt(b.posX);
						b.y = MathUtil.toInt(b.posY);
						stuck = stepBubble(b);
						if (stuck) {
							break;
						}
					}
				} else {
					// After a row was added, the bubble is tested only where it already is,
					// catching contact with the board that moved into it.
					stuck = stepBubble(b);
				}
				drawBubble(g, b);
				// A bubble that stuck was removed from the flying list; stay on this index.
				if (stuck) {
					flyingCount = flyingBubbles.items.length;
					continue;
				}
				index++;
			}
		}
		
		forceStep = false;
		int boardCount = boardBubbles.items.length;
		for (int i = 0; i < boardCount; i++) {
			drawBubble(g, (Bubble) boardBubbles.items[i]);
		}
		
		int fallingCount = fallingBubbles.items.length;
		if (fallingCount > 0) {
			for (int i = 0; i < fallingCount; i++) {
				drawBubble(g, (Bubble) fallingBubbles.items[i]);
			}
		}
		
		int w = leftFrames[leftFrame].getWidth();
        int h = leftFrames[leftFrame].getHeight();
        
        // The left figure is drawn mirrored (transform 2) 30 px from the left edge; the right one
        // is drawn unmirrored 30 px from the right edge.
        drawImageRegion(g, leftFrames[leftFrame], 0, 0, w, h, 2, 30, screenHeight - h, 0);

        if (leftFrameDelay <= 0) {
        	leftFrameDelay = 30;
            if (leftFrame == 0) {
            	leftFrame = 1;
            } else if (leftFrame == 1) {
            	leftFrame = 0;
            }
        } else {
        	leftFrameDelay--;
        }
        
        int w2 = rightFrames[rightFrame].getWidth();
        int h2 = rightFrames[rightFrame].getHeight();
        
        drawImage(g, rightFrames[rightFrame], screenWidth - w2 - 30, screenHeight - h2, 0);

        if (rightFrameDelay <= 0) {
        	rightFrameDelay = 30;
            if (rightFrame == 0) {
            	rightFrame = 1;
            } else if (rightFrame == 1) {
            	rightFrame = 0;
            }
        } else {
        	rightFrameDelay--;
        }
        
        // Wall tiles every 46 px down both sides, starting at y 30.
        for (int i = 30; i < screenHeight; i += 46) {
        	drawImage(g, hudImages[1], 0, i, 0);
            drawImage(g, hudImages[1], screenWidth - 10, i, 0);
        }
        
        drawBubble(g, currentBubble);
        drawBubble(g, nextBubble);
        // The next bubble gets a dark ring on one frame in six.
        if (blinkCounter <= 0) {
        	blinkCounter = 5;
            g.setColor(0);
            g.drawArc(nextBubble.x, nextBubble.y, bubbleWidth - 2, bubbleHeight - 2, 0, 360);
        } else {
        	blinkCounter--;
        }
        
        int x = (screenWidth >> 1) - 15;
        int y = screenHeight - 24;
        drawImage(g, hudImages[5], x, y, 0);
        // During play only the left soft key image is drawn, and the level check below is skipped.
        if (screen == 6) {
        	drawLeftSoftKey(g);
        	return;
        }
        if (level > 40) {
        	screen = 18;
        }
	}
	
	/**
	 * Draws eight copies offset by one pixel in the outline colour, then the text on top; anchor 0
	 * places it by its top-left corner.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int fgColor, int shadowColor) {
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, 0);
		g.drawString(text, x - 1, y - 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.setColor(fgColor);
		g.drawString(text, x, y, 0);
	}

	/**
	 * Same outline drawing as drawOutlinedText but with a caller-given anchor, for example 17 for
	 * text centred horizontally.
	 */
	private static void drawAnchoredText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
		g.setColor(0xCC8F33);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(0xFFFF00);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Rebuilds the aiming dots, aimDots, by walking the current bubble's path in 10 px
	 * steps, with the same contact and wall rules as stepBubble, without changing the board. The
	 * walk stops at a board bubble or the top wall. It also stops once the path rises above
	 * screenHeight - 120, which then becomes trajectoryLimit, so only the lower part of the path
	 * is shown.
	 */
	private void computeTrajectory() {
		Bubble currentTrajectory = new Bubble(currentBubble.kind, currentBubble.x, currentBubble.y);
		currentTrajectory.distance = 0;
		currentTrajectory.side = 0;
		// Same set-up as firing in run, so the dots match the shot. Aim below 90 starts on side 0
		// with leftAngle = aim; aim above 90 starts on side 1 with rightAngle = aim. The other
		// angle is the mirror, 180 − aim, so switching side at a wall reflects the path.
		if (aimAngle < 90) {
			currentTrajectory.leftAngle = aimAngle;
			currentTrajectory.rightAngle = 180 - aimAngle;
			currentTrajectory.side = 0;
		} else if (aimAngle > 90) {
			currentTrajectory.rightAngle = aimAngle;
			currentTrajectory.leftAngle = 180 - aimAngle;
			currentTrajectory.side = 1;
		} else {
			currentTrajectory.leftAngle = aimAngle;
			currentTrajectory.rightAngle = aimAngle;
			currentTrajectory.side = 0;
		}
		
		currentTrajectory.posX = currentTrajectory.originX = MathUtil.toFixed(currentTrajectory.x);
		currentTrajectory.posY = currentTrajectory.originY = MathUtil.toFixed(currentTrajectory.y);
		
		aimDots.clear();
		boolean stopped = false;
		int sideAngle = 0;
		if (currentTrajectory.side == 0) {
			sideAngle = currentTrajectory.leftAngle;
		} else if (currentTrajectory.side == 1) {
			sideAngle = currentTrajectory.rightAngle;
		}
		int angle = MathUtil.divide(MathUtil.multiply(MathUtil.toFixed(sideAngle), MathUtil.piFixed), MathUtil.toFixed(180));
		
		currentTrajectory.posX = currentTrajectory.originX;
		currentTrajectory.posY = currentTrajectory.originY;

		int k = 10;
		while (!stopped) {
			// Holds the y of the previous step, so when the loop stops, the limit sits just behind
			// the last dot added.
			trajectoryLimit = currentTrajectory.y;
			
			int stepX = MathUtil.multiply(MathUtil.toFixed(k), MathUtil.cos(angle));
			int stepY = MathUtil.multiply(MathUtil.toFixed(k), MathUtil.sin(angle));
			currentTrajectory.posX = currentTrajectory.originX + stepX;
			currentTrajectory.posY = currentTrajectory.originY - stepY;
			
			int px = MathUtil.toInt(currentTrajectory.posX);
			int py = MathUtil.toInt(currentTrajectory.posY);
			
			currentTrajectory.x = px;
			currentTrajectory.y = py;
			Aimer a = new Aimer();
			a.originX = currentTrajectory.originX;
			a.originY = currentTrajectory.originY;
			a.step = k;
			a.angle = angle;
			k += 10;
			aimDots.add(a);
			int count = boardBubbles.items.length;
			for (int i = 0; i < count; i++) {
				Bubble nb = (Bubble) boardBubbles.items[i];
				// The contact test uses boxes shrunk by 3 px per side, so bubbles merely touching
				// at an edge do not count. The landing slot is worked out as in stepBubble, but
				// only the walk stops here.
				if (rectsOverlap(px + 3, py + 3, 
						px + bubbleWidth - 3, py + bubbleHeight - 3, 
						nb.x + 3, nb.y + 3, nb.x + bubbleWidth - 3, nb.y + bubbleHeight - 3)) {
					stopped = true;
					if (py < nb.y) {
						if (px >= nb.x) {
							currentTrajectory.x = nb.x + 20;
						} else if (px < nb.x) {
							currentTrajectory.x = nb.x - 20;
						}
						currentTrajectory.y = nb.y;
					} else {
						if (px >= nb.x) {
							currentTrajectory.x = nb.x + 10;
							if (occupiedAt(nb.x + 10, nb.y + 18)) {
								currentTrajectory.x = nb.x - 10;
							}
						} else if (px < nb.x) {
							currentTrajectory.x = nb.x - 10;
							if (occupiedAt(nb.x - 10, nb.y + 18)) {
								currentTrajectory.x = nb.x + 10;
							}
						}
						
						currentTrajectory.y = nb.y + 18;
					}
					break;
				}
			}
			if (!stopped) {
				// The right wall (1) or left wall (2) restarts the walk from this point on the
				// mirrored side, with k back at 10; the top wall (3) ends it.
				byte side = bounceKind(px, py, 10, 30, screenWidth - 20);
				if (side == 0) {
					currentTrajectory.distance += 10;
				} else if (side == 1) {
					currentTrajectory.side = 1;
					currentTrajectory.distance = 10;
					currentTrajectory.originX = MathUtil.toFixed(px);
					currentTrajectory.originY = MathUtil.toFixed(py);
					if (currentTrajectory.side == 0) {
						sideAngle = currentTrajectory.leftAngle;
					} else if (currentTrajectory.side == 1) {
						sideAngle = currentTrajectory.rightAngle;
					}
					angle = MathUtil.divide(MathUtil.multiply(MathUtil.toFixed(sideAngle), MathUtil.piFixed), MathUtil.toFixed(180));

					currentTrajectory.posX = currentTrajectory.originX;
					currentTrajectory.posY = currentTrajectory.originY;
					k = 10;
				} else if (side == 2) {
					currentTrajectory.side = 0;
					currentTrajectory.distance = 10;
					currentTrajectory.originX = MathUtil.toFixed(px);
					currentTrajectory.originY = MathUtil.toFixed(py);
					if (currentTrajectory.side == 0) {
						sideAngle = currentTrajectory.leftAngle;
					} else if (currentTrajectory.side == 1) {
						sideAngle = currentTrajectory.rightAngle;
					}
					angle = MathUtil.divide(MathUtil.multiply(MathUtil.toFixed(sideAngle), MathUtil.piFixed), MathUtil.toFixed(180));

					currentTrajectory.posX = currentTrajectory.originX;
					currentTrajectory.posY = currentTrajectory.originY;
					k = 10;
				} else if (side == 3) {
					stopped = true;
				}
			}
			// The visible part of the path ends 120 px above the bottom of the screen.
			if (py < screenHeight - 120) {
				trajectoryLimit = screenHeight - 120;
				stopped = true;
			}
		}
	}
	
	/**
	 * Tests one flying bubble at its current x and y. Touching a board bubble or the top wall
	 * snaps it to a board slot and moves it to boardBubbles and matchedBubbles. A side wall starts
	 * a new straight leg from here on the other side; otherwise its distance grows by 10. Returns
	 * true when the bubble stuck.
	 */
	private boolean stepBubble(Bubble b) {
		int px = b.x;
		int py = b.y;
		boolean stuck = false;
		int count = boardBubbles.items.length;
		for (int i = 0; i < count; i++) {
			Bubble nb = (Bubble) boardBubbles.items[i];
			if (rectsOverlap(px + 3, py + 3, 
					px + bubbleWidth - 3, py + bubbleHeight - 3, 
					nb.x + 3, nb.y + 3, nb.x + bubbleWidth - 3, nb.y + bubbleHeight - 3)) {
				stuck = true;
				// A bubble already higher than the one it touches takes the slot 20 px beside it
				// in the same row. Otherwise it goes one row lower (18 px) and 10 px toward its
				// own side, or to the other side if that slot is taken: hitting (110, 48) from x
				// 115 lands at (120, 66), or at (100, 66) when that is occupied.
				if (py < nb.y) {
					if (px >= nb.x) {
						b.x = nb.x + 20;
					} else if (px < nb.x) {
						b.x = nb.x - 20;
					}
					b.y = nb.y;
				} else {
					if (px >= nb.x) {
						b.x = nb.x + 10;
						if (occupiedAt(nb.x + 10, nb.y + 18)) {
							b.x = nb.x - 10;
						}
					} else if (px < nb.x) {
						b.x = nb.x - 10;
						if (occupiedAt(nb.x - 10, nb.y + 18)) {
							b.x = nb.x + 10;
						}
					}
					
					b.y = nb.y + 18;
					// Slots against a wall are moved 20 px inward.
					if (b.x == 0) {
						b.x = 20;
					} else if (b.x == screenWidth - 20) {
						b.x = screenWidth - 40;
					}
				}
				popIndex++;
				if (popIndex >= soundPoolSize) {
					popIndex = 0;
				}
				break;
			}
		}
		if (!stuck) {
			byte side = bounceKind(px, py, 10, 30, screenWidth - 20);
			if (side == 0) {
				b.distance += 10;
			} else if (side == 1) {
				b.side = 1;
				b.distance = 10;
				b.originX = MathUtil.toFixed(px);
				b.originY = MathUtil.toFixed(py);
				hitIndex++;
				if (hitIndex >= soundPoolSize) {
					hitIndex = 0;
				}
			} else if (side == 2) {
				b.side = 0;
				b.distance = 10;
				b.originX = MathUtil.toFixed(px);
				b.originY = MathUtil.toFixed(py);
				hitIndex++;
				if (hitIndex >= soundPoolSize) {
					hitIndex = 0;
				}
			} else if (side == 3) {
				// Snap to the nearest column of the top row.
				int xDiff = b.x % 20;
				// rowParity 0 means the top row is the 15-bubble grid at 10 + 20k; 1 means the
				// 14-bubble grid at 20k. The column rounds up only when x % 20 is 16 or more: x 57
				// gives column 3, so 70 or 60, while x 50 gives column 2, so 50 or 40.
				if (rowParity == 0) {
					int bubbleCol;
					if (xDiff >= 16) {
						bubbleCol = (b.x + (20 - xDiff)) / 20;
					} else if (xDiff <= 4) {
						bubbleCol = (b.x - xDiff) / 20;
					} else {
						bubbleCol = b.x / 20;
					}
					b.x = bubbleCol * 20 + 10;
				} else if (rowParity == 1) {
					int bubbleCol;
					if (xDiff >= 16) {
						bubbleCol = (b.x + (20 - xDiff)) / 20;
					} else if (xDiff <= 4) {
						bubbleCol = (b.x - xDiff) / 20;
					} else {
						bubbleCol = b.x / 20;
					}
					b.x = bubbleCol * 20;
				}
				
				b.y = 30;
				stuck = true;
				hitIndex++;
				if (hitIndex >= soundPoolSize) {
					hitIndex = 0;
				}
			}
		}
		// The stuck bubble joins the board and seeds the match search that run does on its next
		// tick.
		if (stuck) {
			boardBubbles.add(b);
			matchedBubbles.add(b);
			flyingBubbles.remove(b);
			sortBubbles();
		}
		return stuck;
	}
	
	/**
	 * True if a board bubble sits exactly at (x, y); there is no tolerance.
	 */
	private boolean occupiedAt(int x, int y) {
		int count = boardBubbles.items.length;
		for (int i = 0; i < count; i++) {
			Bubble nb = (Bubble) boardBubbles.items[i];
			if (nb.x == x && nb.y == y) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Moves to the next level and sets its score goal, stage number, row interval and number of
	 * kinds from five-level bands; level 12, for example, gets goal 2000, 15000 ms and 5 kinds.
	 * Entering the first level of a stage clears the score and opens the stage-done screen 9, and
	 * level 41 opens screen 18.
	 */
	private void levelUp() {
		level++;
		if (level <= 5) {
			levelScoreGoal = 1200;
			stageNumber = 1;
		} else if (level <= 10) {
			levelScoreGoal = 1500;
			stageNumber = 2;
		} else if (level <= 15) {
			levelScoreGoal = 2000;
			stageNumber = 3;
		} else if (level <= 20) {
			levelScoreGoal = 2500;
			stageNumber = 4;
		} else if (level <= 25) {
			levelScoreGoal = 3000;
			stageNumber = 5;
		} else if (level <= 30) {
			levelScoreGoal = 4000;
			stageNumber = 6;
		} else if (level <= 35) {
			levelScoreGoal = 4500;
			stageNumber = 7;
		} else if (level <= 40) {
			levelScoreGoal = 5000;
			stageNumber = 8;
		}
		
		if (level <= 5) {
			roundTimerLimit = 13000;
			bubbleKinds = 3;
		} else if (level <= 10) {
			roundTimerLimit = 13000;
			bubbleKinds = 4;
		} else if (level <= 15) {
			roundTimerLimit = 15000;
			bubbleKinds = 5;
		} else if (level <= 20) {
			roundTimerLimit = 15000;
			bubbleKinds = 6;
		} else if (level <= 25) {
			roundTimerLimit = 17000;
			bubbleKinds = 7;
		} else if (level <= 30) {
			roundTimerLimit = 17000;
			bubbleKinds = 7;
		} else if (level <= 35) {
			roundTimerLimit = 20000;
			bubbleKinds = 8;
		} else if (level <= 40) {
			roundTimerLimit = 22000;
			bubbleKinds = 8;
		}
		//判断闯关
		if (level == 6 || level == 11 || level == 16 || level == 21 || level == 26 || level == 31 || level == 36) {
			score = 0;
			screen = 9;
			saveOk = false;
		}
		
		if (level > 40) {
			screen = 18;
		}
	}
	
	/**
	 * Orders boardBubbles by ascending y in place. For each position i it swaps in any later
	 * bubble with a smaller y, so i ends up holding the minimum of the rest. The cost grows with
	 * the square of the board size.
	 */
	private void sortBubbles() {
		int count = boardBubbles.items.length;
		for (int i = 0; i < count; i++) {
			Bubble minBubble = (Bubble) boardBubbles.items[i];
			for (int j = 0; j < count; j++) {
				Bubble b2 = (Bubble) boardBubbles.items[j];
				if (minBubble != b2 && minBubble.y > b2.y && i < j) {
					boardBubbles.set(i, b2);
					boardBubbles.set(j, minBubble);
					minBubble = b2;
				}
			}
		}
	}
	
	/**
	 * Wall test on a bubble's top-left corner, checked in this order: 1 when its right edge
	 * reaches rightLimit + 10, 2 at or left of leftLimit, 3 at or above topLimit, else 0. With the
	 * callers' limits on a 240 px screen, the right wall is hit at x ≥ 210.
	 */
	private static byte bounceKind(int px, int py, int leftLimit, int topLimit, int rightLimit) {
		int result = 0;
		if (px + bubbleWidth >= rightLimit + 10) {
			result = 1;
		} else if (px <= leftLimit) {
			result = 2;
		} else if (py <= topLimit) {
			result = 3;
		}
		return (byte) result;
	}

	/**
	 * Inclusive test, so boxes sharing an edge count as overlapping. The match and drop searches
	 * rely on this for side-by-side bubbles 20 px apart.
	 */
	private static boolean rectsOverlap(int l1, int t1, int r1, int bt1, int l2, int t2, int r2, int bt2) {
		if (l1 <= r2 && r1 >= l2 && t1 <= bt2 && bt1 >= t2) {
			return true;
		}
		return false;
	}
	
	private void drawBubble(Graphics g, Bubble b) {
		drawImage(g, bubbleImages[b.kind], b.x, b.y, 0);
	}

	/**
	 * Reads /1.txt as UTF-8 and splits it. The first line, without its first and last characters,
	 * is split at '|' into elements 2 and 3, and the rest is split at '|' into elements 0 and 1,
	 * so both parts need a '|'. Returns null when the resource cannot be opened.
	 */
	private static String[] loadAboutText() {
	    String[] result = new String[4];
	    InputStreamReader reader = null;

	    try {
	        reader = new InputStreamReader(
	                BubbleCanvas.class.getResourceAsStream("/1.txt"),
	                "UTF-8");
	    } catch (Exception e) {
	        return null;
	    }

	    StringBuffer sb = new StringBuffer();
	    try {
	        int ch;
	        while ((ch = reader.read()) != -1) {
	            sb.append((char) ch);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            reader.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }

	    String content = sb.toString();
	    int firstBr = content.indexOf('\n');

	    result[0] = content.substring(1, firstBr - 1);
	    result[1] = content.substring(firstBr + 1);

	    firstBr = result[0].indexOf('|');

	    result[2] = result[0].substring(0, firstBr);
	    result[3] = result[0].substring(firstBr + 1);

	    firstBr = result[1].indexOf('|');

	    result[0] = result[1].substring(0, firstBr);
	    result[1] = result[1].substring(firstBr + 1);

	    return result;
	}

	/**
	 * Reads /2Tip.txt as UTF-8 and returns the first line and the rest; if the text has no
	 * newline, it returns the whole text and null.
	 */
	private static String[] loadTipText() {
	    String[] result = new String[2];
	    InputStreamReader reader = null;

	    try {
	        reader = new InputStreamReader(
	                BubbleCanvas.class.getResourceAsStream("/2Tip.txt"),
	                "UTF-8");
	    } catch (Exception e) {
	        return null;
	    }

	    boolean hasLineBreak = false;
	    StringBuffer sb = new StringBuffer();

	    try {
	        int ch;
	        while (true) {
	            ch = reader.read();
	            if (ch == '\n') {
	                hasLineBreak = true;
	            }
	            if (ch == -1) {
	                break;
	            }
	            sb.append((char) ch);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            reader.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }

	    if (hasLineBreak) {
	        String content = sb.toString();
	        int firstBr = content.indexOf('\n');

	        result[0] = content.substring(0, firstBr);
	        result[1] = content.substring(firstBr + 1);
	    } else {
	        result[0] = sb.toString();
	        result[1] = null;
	    }

	    return result;
	}

	
	/**
	 * Game loop. It waits out each frameMillis slot, then, unless paused, updates play and the
	 * open and exit screens before repainting and waiting for the paint. When keepRunning turns
	 * false, the MIDlet is told to quit.
	 */
	public final void run() {
        while (keepRunning) {
            long endTime = System.currentTimeMillis() + frameMillis;

            // Spin-wait until it is time for this frame.
            while (endTime > System.currentTimeMillis()) {
                Thread.yield();
            }

            if (screen != 0) {
                // Aim keys are not cleared, so holding one turns the aim 2 degrees per frame,
                // about 50 degrees a second at 40 ms. Fire is cleared only when a bubble actually
                // leaves, so with 5 already in flight the press waits for a free slot.
                if (keyHeld && screen == 6) {
                    if (lastKey == -3 || lastKey == 52) {
                        if (aimAngle < 160) {
                            aimAngle += 2;
                        }
                    } else if (lastKey == -4 || lastKey == 54) {
                        if (aimAngle > 20) {
                            aimAngle -= 2;
                        }
                    } else if (lastKey == -5 || lastKey == 53) {
                        // Ignore bubble firing when flying bubble count limit is reached.
                        if (flyingBubbles.items.length < 5) {
                            // Create new bubble based on the current bubble state.
                            Bubble b = new Bubble(currentBubble.kind, currentBubble.x, currentBubble.y);
                            b.distance = 0;
                            b.side = 0;

                            // Same side set-up as computeTrajectory, so the shot follows the drawn
                            // dots.
                            if (aimAngle < 90) {
                                b.leftAngle = aimAngle;
                                b.rightAngle = 180 - aimAngle;
                                b.side = 0;
                            } else if (aimAngle > 90) {
                                b.rightAngle = aimAngle;
                                b.leftAngle = 180 - aimAngle;
                                b.side = 1;
                            } else {
                                b.leftAngle = aimAngle;
                                b.rightAngle = aimAngle;
                                b.side = 0;
                            }

                            b.posX = b.originX = MathUtil.toFixed(b.x);
                            b.posY = b.originY = MathUtil.toFixed(b.y);
                            flyingBubbles.add(b);

                            // Load new bubble based on the next bubble state.
                            currentBubble.kind = nextBubble.kind;

                            // Set next bubble type based on chance distribution.
                            if (randomInt(2, 0, 100) <= 50) {
                                // randomInt(2, 0, 100) gives 0 to 99, so about half the time any
                                // kind is chosen. Otherwise about half of the rest come from the
                                // lower half of the kinds and the remainder from the upper half;
                                // with 5 kinds the halves are 0–1 and 2–4.
                                nextBubble.kind = (byte) randomInt(2, 0, bubbleKinds);
                            } else if (randomInt(2, 0, 100) <= 50) {
                                nextBubble.kind = (byte) randomInt(2, 0, bubbleKinds >> 1);
                            } else {
                                nextBubble.kind = (byte) randomInt(2, bubbleKinds >> 1, bubbleKinds);
                            }

                            resetKeyState();
                        }
                    } else if (lastKey == 48) {
                        // Key 0 toggles musicOn, key 1 saves at once, and the left soft key opens
                        // the pause menu at its first entry.
                        if (musicOn == 0) {
                            musicOn = 1;
                            computeTrajectory();
                        } else if (musicOn == 1) {
                            musicOn = 0;
                            computeTrajectory();
                        }
                        resetKeyState();
                    } else if (lastKey == 49) {
                        saveGame(startMode);
                        resetKeyState();
                    } else if (lastKey == -6) {
                        screen = 4;
                        menuCursor = 0;
                        resetKeyState();
                    }

                    // Recompute trajectory if aiming keys were pressed.
                    if (lastKey == -3 || lastKey == 52 || lastKey == -4 || lastKey == 54) {
                        computeTrajectory();
                    }
                }

                // Drop bubbles that are no longer connected to the top row.
                if (dropSearchPending) {
                    // Split the board into the top row and the rest.
                    int boardCount = boardBubbles.items.length;
                    for (int i = 0; i < boardCount; i++) {
                        Bubble b = (Bubble) boardBubbles.items[i];
                        b.attached = false;
                        b.marked = false;
                        if (b.y > 30) {
                            lowBubbles.add(b);
                        } else {
                            topBubbles.add(b);
                        }
                    }

                    // Start from the bubbles in the second row.
                    int lowCount = lowBubbles.items.length;
                    for (int i = 0; i < lowCount; i++) {
                        Bubble b = (Bubble) lowBubbles.items[i];
                        if (b.y == 48) {
                            dropBubbles.add(b);
                        }
                    }

                    // Spread from anchored bubbles to every bubble touching them.
                    int dropCount = dropBubbles.items.length;
                    for (int i = 0; i < dropCount; i++) {
                        Bubble db = (Bubble) dropBubbles.items[i];
                        boolean found = false;

                        // A seed counts as anchored if it is in the top row, if it touches a
                        // top-row bubble using full 20 px boxes, or if it was reached from an
                        // anchored bubble (attached, which is cleared here).
                        if (db.y <= 30) {
                            found = true;
                        } else if (!db.attached) {
                            int topCount = topBubbles.items.length;
                            for (int j = 0; j < topCount; j++) {
                                Bubble tb = (Bubble) topBubbles.items[j];
                                if (rectsOverlap(db.x, db.y, db.x + bubbleWidth, db.y + bubbleHeight, tb.x, tb.y, tb.x + bubbleWidth, tb.y + bubbleHeight)) {
                                    db.marked = true;
                                    found = true;
                                    break;
                                }
                            }
                        } else {
                            db.attached = false;
                            found = true;
                        }

                        if (found) {
                            int j = 0;
                            // Every lower bubble touching an anchored one is marked, taken out of
                            // lowBubbles so it will not fall, and flagged so it anchors others
                            // when its turn in the queue comes.
                            while (j < lowBubbles.items.length) {
                                Bubble lb = (Bubble) lowBubbles.items[j];
                                if (lb != db) {
                                    if (rectsOverlap(lb.x, lb.y, lb.x + bubbleWidth, lb.y + bubbleHeight, db.x, db.y, db.x + bubbleWidth, db.y + bubbleHeight)) {
                                        lb.marked = true;
                                        lowBubbles.remove(lb);
                                        lb.attached = true;
                                        // A seed passed over before it was reached is queued
                                        // again, so the bubbles hanging from it are reached too.
                                        if (dropBubbles.indexOf(lb) < i) {
                                            dropBubbles.add(lb);
                                            dropCount = dropBubbles.items.length;
                                        }
                                        continue;
                                    }
                                    if (lb.y <= 30) {
                                        lb.marked = true;
                                        lowBubbles.remove(lb);
                                        lb.attached = true;
                                        if (dropBubbles.indexOf(lb) == -1) {
                                            dropBubbles.add(lb);
                                            dropCount = dropBubbles.items.length;
                                        }
                                        continue;
                                    }
                                }
                                j++;
                            }
                        }
                    }

                    // Move unmarked lower bubbles to the falling list.
                    int remaining = lowBubbles.items.length;
                    int gained = 0;
                    // Whatever is left unmarked in lowBubbles hangs from nothing and falls, 10
                    // points each.
                    for (int i = 0; i < remaining; i++) {
                        Bubble b = (Bubble) lowBubbles.items[i];
                        if (!b.marked && b.y > 30) {
                            fallingBubbles.add(b);
                            boardBubbles.remove(b);
                            gained += 10;
                        } else if (b.marked) {
                            b.marked = false;
                        }
                    }

                    topBubbles.clear();
                    lowBubbles.clear();
                    dropBubbles.clear();

                    // A score over the goal here also levels up.
                    score += gained;
                    if (score >= levelScoreGoal) {
                        levelUp();
                    }

                    dropSearchPending = false;
                    matchIndex++;
                    if (matchIndex >= soundPoolSize) {
                        matchIndex = 0;
                    }
                }

                if (matchedBubbles.items.length > 0) {
                    // Collect same-coloured bubbles touching the ones already matched.
                    for (int i = 0; i < matchedBubbles.items.length; i++) {
                        // The list grows while it is walked, so each added bubble is checked in
                        // turn. The result is every same-kind bubble connected to the seed through
                        // touching boxes.
                        Bubble b1 = (Bubble) matchedBubbles.items[i];
                        int boardCount = boardBubbles.items.length;
                        for (int j = 0; j < boardCount; j++) {
                            Bubble b2 = (Bubble) boardBubbles.items[j];
                            int idx = matchedBubbles.indexOf(b2);
                            if (idx == -1 && rectsOverlap(b2.x, b2.y, b2.x + bubbleWidth, b2.y + bubbleHeight, b1.x, b1.y, b1.x + bubbleWidth, b1.y + bubbleHeight)
                                    && b2.kind == b1.kind) {
                                matchedBubbles.add(b2);
                            }
                        }
                    }

                    // Remove matched sets of three or more.
                    int count = matchedBubbles.items.length;
                    if (count >= 3) {
                        // Group score is n(n − 1)/2 × 10 − (n − 3) × 10: 3 bubbles give 30, 4 give
                        // 50 and 5 give 80.
                        score += (((count * (count - 1)) >> 1) * 10) - (count - 3) * 10;

                        if (score >= levelScoreGoal) {
                            levelUp();
                        }

                        for (int i = 0; i < count; i++) {
                            Bubble b = (Bubble) matchedBubbles.items[i];
                            boardBubbles.remove(b);
                            fallingBubbles.add(b);
                        }

                        // Removing a group can leave bubbles hanging, so the next tick searches
                        // for them.
                        dropSearchPending = true;
                    }

                    // The aim path is rebuilt after every landing, whether or not it matched.
                    computeTrajectory();
                    matchedBubbles.clear();
                }

                int fallCount = fallingBubbles.items.length;
                if (fallCount > 0) {
                    // Move falling bubbles down until they leave the screen.
                    int i = 0;
                    while (i < fallCount) {
                        Bubble b = (Bubble) fallingBubbles.items[i];
                        // A bubble below the screen is removed by shifting the later entries down
                        // and shortening the list. The index stays the same, so the shifted bubble
                        // is checked next.
                        if (b.y > screenHeight) {
                            Object[] items = fallingBubbles.items;
                            for (int j = i; j < items.length - 1; j++) {
                                items[j] = items[j + 1];
                            }
                            items[items.length - 1] = null;
                            fallingBubbles.truncate(items.length - 1);
                            fallCount = fallingBubbles.items.length;
                            continue;
                        }
                        b.y += 20;
                        i++;
                    }
                }

                // Add new bubble rows periodically.
                if (screen == 6 && (roundTimer += frameMillis) >= roundTimerLimit) {
                    // roundTimer grows by frameMillis per play frame, so the default limit of
                    // 12000 at 40 ms adds a row every 300 frames.
                    roundTimer = 0;
                    addBubbleRow(true);
                    forceStep = true;
                }

                // Check game over when bubbles reach the bottom.
                if (screen == 6) {
                    // Play is lost as soon as any board bubble's top passes 50 px above the
                    // bottom; both side figures then switch to frame 2.
                    int boardCount = boardBubbles.items.length;
                    for (int i = 0; i < boardCount; i++) {
                        Bubble b = (Bubble) boardBubbles.items[i];
                        if (b.y > screenHeight - 50) {
                            screen = 10;
                            leftFrame = 2;
                            rightFrame = 2;
                            break;
                        }
                    }
                }

                // Exit text. The left soft key opens exitUrl before quitting; the right soft key
                // just quits.
                if (screen == 110) {
                    if (lastKey == -6) {
                        try {
                            MainMIDlet.instance.platformRequest(exitUrl);
                        } catch (Exception e) {
                        }
                        keepRunning = false;
                    } else if (lastKey == -7) {
                        keepRunning = false;
                    }
                    resetKeyState();
                }

                if (screen == 99) {
                    // The label is rebuilt every frame: the text for the current smsModel, or the
                    // sending notice with the scroll reset once a send has started.
                    if (smsStatus == 0) {
                        if (smsModel == 0) {
                            openButton.label = wrapText(openText, (screenWidth - 20), smallFont, 'n');
                        } else {
                            openButton.label = wrapText(openTextAlt, (screenWidth - 20), smallFont, 'n');
                        }
                    } else {
                        scrollOffset = 0;
                        openButton.label = wrapText("短信发送中", (screenWidth - 20), smallFont, 'n');
                    }

                    if ((lastKey == -1 || lastKey == 50) && scrollOffset < 0) {
                        scrollOffset += smallFont.getHeight();
                    }
                    // Scrolling down stops when the end of the text is about half a screen from
                    // the top. lineCount comes from the wrapText call just above.
                    if ((lastKey == -2 || lastKey == 56) && scrollOffset > -(lineCount * smallFont.getHeight() - (screenHeight >> 1))) {
                        scrollOffset -= smallFont.getHeight();
                    }

                    if (lastKey == -6) {
                        smsStatus = 1;
                    }
                    // smsStatus counts frames from 1 after the left soft key, and the send happens
                    // when it reaches 10, nine frames later.
                    if (smsStatus > 0) {
                        smsStatus++;
                    }
                    // Send after a short delay so the "sending" text is shown first.
                    if (smsStatus == 10) {
                        // While smsModel is 0 the backup pair is used; a confirmed send moves
                        // smsModel to 1, after which the second pair is used.
                        if (smsModel == 0) {
                            smsPort = backupSmsPort;
                            smsCode = backupSmsCode;
                        } else {
                            smsPort = smsPort2;
                            smsCode = smsCode2;
                        }

                        // One send per pass from openButton.first to openButton.last. Success
                        // needs a true return, exactly one segment (1024) and an '@' in
                        // smsResponse. In smsModel 1 it also needs openButton.isReady() before
                        // screen 103 is shown. A failed send shows screen 104 and sets i to 100,
                        // and without retryOnFail only the first pass runs.
                        for (int i = openButton.first; i < openButton.last; i++) {
                            boolean handled = false;
                            if (sendSms(smsPort, smsCode) && sentSMSNum == 1024) {
                                String resp = smsResponse;
                                char[] tmp = new char[resp.length()];
                                boolean found = false;
                                for (int j = 0; j < smsResponse.length(); j++) {
                                    tmp[j] = resp.charAt(j);
                                    if (tmp[j] == '@') {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    smsStatus = 0;
                                    sentSMSNum = 0;
                                    smsResponse = "";
                                    if (smsModel != 0) {
                                        if (openButton.isReady()) {
                                            screen = 103;
                                        }
                                    } else {
                                        smsModel = 1;
                                    }
                                    handled = true;
                                }
                            }
                            if (!handled) {
                                smsStatus = 0;
                                i = 100;
                                screen = 104;
                            }
                            if (!retryOnFail) {
                                break;
                            }
                        }
                    }

                    // The right soft key leaves the open screen for the title and frees the play
                    // assets.
                    if (lastKey == -7) {
                        screen = 3;
                        menuActive = true;
                        titleLoaded = false;
                        // A save prompt left open from the in-game menu would show over the title.
                        subMenuState = -1;
                        unloadLevel();
                    }
                    resetKeyState();
                }
            }

            // serviceRepaints waits for the requested paint, so paint has finished before the next
            // frame starts.
            repaint();
            serviceRepaints();
        }

        MainMIDlet.instance.quit();
    }
	
	/**
	 * Marks the current key as used; handlers call it after acting so each press acts only once.
	 */
	private static void resetKeyState() {
		keyHeld = false;
		lastKey = 0;
	}

	/**
	 * Turns a raw key code into the codes the game tests. Game actions up, left, right and down
	 * (1, 2, 5, 6) become -1, -3, -4, -2. Absolute codes 5, 8 and 20 become fire -5; 6 and 21 the
	 * left soft key -6; 7 and 22 the right soft key -7. The last switch runs on the raw code and
	 * wins, so a digit key that also has a game action still reports as its digit, which is why
	 * handlers test pairs such as -1 and 50. Letter codes fold onto digits, for example 116 ('t')
	 * onto 50 ('2').
	 */
	private int mapKeyCode(int keyCode) {
        int mapped = Math.abs(keyCode);
        try {
            // getGameAction may throw for a code it does not know; the absolute value is then
            // kept.
            switch (getGameAction(keyCode)) {
                case 1:
                    mapped = -1;
                    break;
                case 2:
                    mapped = -3;
                    break;
                case 5:
                    mapped = -4;
                    break;
                case 6:
                    mapped = -2;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

        switch (mapped) {
            case 5:
            case 8:
            case 20:
                mapped = -5;
                break;
            case 6:
            case 21:
                mapped = -6;
                break;
            case 7:
            case 22:
                mapped = -7;
                break;
            default:
                break;
        }

        switch (Math.abs(keyCode)) {
            case 35:
            case 106:
                mapped = 35;
                break;
            case 42:
            case 117:
                mapped = 42;
                break;
            case 48:
            case 109:
                mapped = 48;
                break;
            case 49:
            case 114:
                mapped = 49;
                break;
            case 50:
            case 116:
                mapped = 50;
                break;
            case 51:
            case 121:
                mapped = 51;
                break;
            case 52:
            case 102:
                mapped = 52;
                break;
            case 53:
            case 103:
                mapped = 53;
                break;
            case 54:
            case 104:
                mapped = 54;
                break;
            case 55:
            case 118:
                mapped = 55;
                break;
            case 56:
            case 98:
                mapped = 56;
                break;
            case 57:
            case 110:
                mapped = 57;
                break;
            default:
                break;
        }
        return mapped;
    }

	/**
	 * Stores the mapped key for run and paint. While paused, only the right soft key acts: it
	 * restores the saved screen and, when there is volume but no music playing, restarts the track
	 * for that screen's group.
	 */
	protected final void keyPressed(int keyCode) {
        lastKey = mapKeyCode(keyCode);
        keyHeld = true;

        if (screen == 0) {
            if (lastKey == -7) {
                screen = pausedScreen;
                keyHeld = false;
                if (pausedScreen == 3) {
                    // On the title, keys go back to the menu unless a help, volume, about or save
                    // overlay is still open.
                    if (subMenuState != 0 && subMenuState != 1 && subMenuState != 2 && subMenuState != 5) {
                        menuActive = true;
                    }
                }

                if (sound.volume > 0 && !sound.playing) {
                    soundOn = true;
                    SoundPlayer.resume();
                    if (screen == 1 || screen == 3 || screen == 13 || screen == 17 || screen == 14 || screen == 16) {
                        soundTrack = 0;
                        sound.setMode(soundTrack);
                    } else if (screen == 4 || screen == 6 || screen == 5 || screen == 10 || screen == 9 || screen == 12) {
                        soundTrack = 1;
                        sound.setMode(soundTrack);
                    }
                }
                resetKeyState();
            }
        }
    }
	
	/**
	 * Clears the pending key only if the released key is the one stored, so releasing an older key
	 * leaves a newer press alone.
	 */
	protected final void keyReleased(int keyCode) {
		int key = mapKeyCode(keyCode);
		if (key == lastKey) {
			keyHeld = false;
			lastKey = 0;
		}
	}
	
	/**
	 * Returns a value in [min, max), or 0 when max ≤ 0. A negative draw gives value % (max − min)
	 * − min, and dropping its sign puts it in the same range as the positive branch; with min 1
	 * and max 4 both branches give 1 to 3.
	 */
	private static int randomInt(int seed, int min, int max) {
		if (max <= 0) {
			return 0;
		}
		random.nextInt();
		int value = random.nextInt();
		if (value < 0) {
			value = value % (max - min) - min;
		} else {
			value = value % (max - min) + min;
		}
		if (value < 0) {
			value = -value;
		}
		
		return value;
	}
	
	/**
	 * Returns the cached image for name, loading name + ".png" on first use and counting the loads
	 * per name. A failed load is logged and returns null, which is not cached.
	 */
	private static Image loadImage(String name) {
		Image img = null;
		try {
			if (!imageCache.containsKey(name)) {
				img = Image.createImage(name + ".png");
				imageCache.put(name, img);
				Byte refCount = new Byte((byte) 1);
				imageRefCounts.put(name, refCount);
			} else {
				img = (Image) imageCache.get(name);
				byte refCount = ((Byte) imageRefCounts.get(name)).byteValue();
		        refCount = (byte) (refCount + 1);
		        Byte newRefCount = new Byte(refCount);
		        imageRefCounts.put(name, newRefCount);
			}
		} catch (IOException e) {
			System.out.println("LoadImage Err:" + name);
		}
		return img;
	}
	
	/**
	 * Removes the cache entry and its count. Code still holding the image keeps its own reference,
	 * and the next loadImage reads the resource again.
	 */
	private static void unloadImage(String name) {
		imageCache.remove(name);
		imageRefCounts.remove(name);
	}
	
	// Resource is stored with its halves swapped and the first/last 16 bytes shifted.
	private static Image loadEncryptedImage(String path) {
		// The first 16 bytes have 1 to 16 subtracted in turn and the last 16 have 17 to 32. With
		// an odd length, the swap leaves the final byte where it was. available() is taken as the
		// whole resource length and read in one call.
		try {
	    	DataInputStream reader = new DataInputStream("".getClass().getResourceAsStream(path));
	    	int bytesRead = reader.available();
	    	byte[] buffer = new byte[bytesRead];
	    	int offset = 1;
	    	reader.read(buffer);
	    	int mid = bytesRead >> 1;
            byte[] temp = new byte[bytesRead];
            System.arraycopy(buffer, 0, temp, 0, bytesRead);
            System.arraycopy(temp, mid, buffer, 0, mid);
            System.arraycopy(temp, 0, buffer, mid, mid);
	    	for (int i = 0; i < 16; i++) {
	    		buffer[i] = (byte) (buffer[i] - offset);
	            offset++;
	    	}
	    	int start = bytesRead - 16;
	    	while (start < bytesRead) {
	            buffer[start] = (byte) (buffer[start] - offset);
	            offset++;
	            start++;
	        }
	    	reader.close();
	    	return Image.createImage(buffer, 0, bytesRead);
	    } catch (IOException ioe) {
	    	System.out.println("LoadImage ERR!!!");
	    	return null;
	    }
	}
    
	private static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}
	
	/**
	 * Draws the width × height region starting at column 0 and row srcY of img with the given
	 * transform; every caller passes 0 for srcX.
	 */
	private static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		g.drawRegion(img, 0, srcY, width, height, transform, x, y, anchor);
	}
	
	/**
	 * Map loading, one phase per call: stars for the earlier stages, the map, the top texture,
	 * this stage's three balloon frames, the eight stage marks, and finally the bottom texture and
	 * freeing the bar images. After the last phase loadPhase is 0 again.
	 */
	private void loadMapStep(Graphics g, boolean drawBar) {
        drawLoadingBar(g, loadPhase, 5);
        int index;
        switch (loadPhase) {
            case 0:
                loadPhase = 1;
                if (stageStars == null) {
                    stageStars = new Image[stageIndex];
                    for (index = 0; index < stageStars.length; index++) {
                        stageStars[index] = loadImage("/" + (index + 1) + "-1");
                    }
                }
                break;
            case 1:
                loadPhase = 2;
                mapImage = loadImage("/map0");
                break;
            case 2:
                loadPhase = 3;
                textureTop = loadImage("/tx1");
                break;
            case 3:
                loadPhase = 4;
                if (stageBalloons == null) {
                    stageBalloons = new Image[3];
                    for (index = 0; index < stageBalloons.length; index++) {
                        stageBalloons[index] = loadImage("/" + (stageIndex + 1) + "-" + (index + 1));
                    }
                }
                break;
            case 4:
                loadPhase = 5;
                stageMarks = new Image[8];
                for (index = 0; index < 8; index++) {
                    stageMarks[index] = loadImage("/" + (index + 1) + "-3");
                }
                break;
            case 5:
                loadPhase = 0;
                textureBottom = loadImage("/tx2");
                unloadImage("/l1");
                loadBarLeft = null;
                unloadImage("/l2");
                loadBarFill = null;
                System.gc();
                sleepMillis(50L);
                break;
            default:
                break;
        }
    }
	
	/**
	 * Draws the loading screen at stepIndex of totalSteps. The bar fills (barWidth / totalSteps) ×
	 * (stepIndex + 1) px, capped at the bar width, so a 200 px bar over 8 steps fills 75 px at
	 * step 2 and shows 37%. Loads its images on first use and pauses 20 ms on each call.
	 */
	private void drawLoadingBar(Graphics g, int stepIndex, int totalSteps) {
		int barWidth, progressWidth;
        if (loadBgImage == null) {
        	loadBgImage = loadImage("/l0");
        }
        if (loadIcons == null) {
            loadIcons = new Image[4];
            for (int i = 0; i < loadIcons.length; i++) {
                loadIcons[i] = loadImage("/Imgloadxl" + i);
            }
        }

        if (loadBarLeft == null) {
            loadBarLeft = loadImage("/l1");
            loadBarFill = loadImage("/l2");
            loadFaceImage = loadImage("/l3");
        }

        barWidth = loadBarFill.getWidth();
        progressWidth = (barWidth / totalSteps) * (stepIndex + 1);
        if (progressWidth > barWidth) {
        	progressWidth = barWidth;
        }

        g.setColor(0x181818);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(-1);
        drawImage(g, loadBgImage, 0, 0, 0);
        // The animated icon rides the end of the filled part, cycling through four frames.
        drawImage(g, loadIcons[loadIconIndex], progressWidth - 15, 100, 0);

        loadIconIndex++;
        if (loadIconIndex > 3) {
        	loadIconIndex = 0;
        }

        int imgBarX = 20;
        int imgBarY = 152;

        drawImage(g, loadBarLeft, imgBarX, imgBarY, 0);
        drawImageRegion(g, loadBarFill, 0, 0, progressWidth, 25, 0, imgBarX, imgBarY, 0);

        int percent = (progressWidth * 100) / barWidth;
        String progressStr = percent + "%";
        int progressX = (screenWidth >> 1) - 10;
        int progressY = screenHeight - 55;
        drawOutlinedText(g, progressStr, progressX, progressY, 0xFFFF00, 0xCC8F33);

        sleepMillis(20L);
    }
	
	/**
	 * Busy-waits for about millis ms, yielding as it goes; used after freeing images and on
	 * loading screens.
	 */
	private static void sleepMillis(long millis) {
        long end = millis + System.currentTimeMillis();

        while (end > System.currentTimeMillis()) {
            Thread.yield();
        }
    }
	
	/**
	 * Covers the screen with black at fadeAlpha, drawn as 20 px high bands from one pixel strip,
	 * then advances the fade by loopDelay ms. Returns true, and resets fadeProgress, once delay ms
	 * have passed. State 1 lowers alpha by alphaStep per call and 0 raises it.
	 */
	private static boolean fadeScreen(Graphics g, int state, int x, int y, int width, int height, int alphaStep, int delay, int loopDelay) {
        int[] pixels = new int[width * 20];

        if (fadeProgress == 0) {
            if (state == 1) {
                fadeAlpha = 255;
            } else if (state == 0) {
                fadeAlpha = 0;
            }
        }

        int alphaArgb = fadeAlpha << 24;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = alphaArgb;
        }

        for (int i = 0; i < height; i += 20) {
            g.drawRGB(pixels, 0, width, 0, i, width, 20, true);
        }

        fadeProgress += loopDelay;

        if (fadeProgress >= delay) {
            fadeProgress = 0;
            return true;
        }

        if (state == 1) {
            fadeAlpha -= alphaStep;
        } else if (state == 0) {
            fadeAlpha += alphaStep;
        }

        return false;
    }
	
	/**
	 * Writes the full game to record mode in this order: hasSave, bestRecord, level as a byte, the
	 * board count and each bubble's kind, x and y, musicOn, aimAngle, the current and next kinds,
	 * score, goal, row interval, row timer, rowParity and bubbleKinds. The constructor reads the
	 * first three fields and loadGame reads all of them, so all three must keep this order.
	 * Failures are only logged.
	 */
	private void saveGame(int mode) {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
	    	recordStore = RecordStore.openRecordStore(recordStoreName, true);
		    baos = new ByteArrayOutputStream();
		    dos = new DataOutputStream(baos);
		    hasSave = true;
		    dos.writeBoolean(hasSave);
		    dos.writeUTF(bestRecord);
		    dos.writeByte(level);
		    savedLevel = level;
		    int count = boardBubbles.items.length;
		    dos.writeShort(count);
		    for (int i = 0; i < count; i++) {
		    	Bubble b = (Bubble) boardBubbles.items[i];
		    	dos.writeByte(b.kind);
		        dos.writeShort(b.x);
		        dos.writeShort(b.y);
		    }
		    dos.writeByte(musicOn);
		    dos.writeShort(aimAngle);
		    dos.writeByte(currentBubble.kind);
		    dos.writeByte(nextBubble.kind);
		    dos.writeInt(score);
		    dos.writeInt(levelScoreGoal);
		    dos.writeInt(roundTimerLimit);
		    dos.writeInt(roundTimer);
		    dos.writeByte(rowParity);
		    dos.writeByte(bubbleKinds);
		    byte[] data = baos.toByteArray();
		    // A store with fewer records than mode gets a new record; otherwise record mode is
		    // overwritten.
		    if (recordStore.getNumRecords() < mode) {
	    		recordStore.addRecord(data, 0, data.length);
	    	} else {
	    		recordStore.setRecord(mode, data, 0, data.length);
	    	}
	    	dos.close();
	    	baos.close();
	    	recordStore.closeRecordStore();
	    } catch (Exception e) {
	    	System.out.println("SaveRecordErr");
	    }
	}
	
	/**
	 * Reads record mode in saveGame's order, replacing the board and play state. currentBubble and
	 * nextBubble must already exist, because only their kinds are restored. An empty store leaves
	 * everything as it was.
	 */
	private void loadGame(int mode) {
		try {
	    	RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
	    	if (recordStore.getNumRecords() > 0) {
	    		byte[] data = recordStore.getRecord(mode);
	    		ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    		DataInputStream dis = new DataInputStream(bais);
	    		hasSave = dis.readBoolean();
	    		bestRecord = dis.readUTF();
	    		level = dis.readByte();
	    		short count = dis.readShort();
	    		boardBubbles.clear();
	    		for (int i = 0; i < count; i++) {
	    			Bubble b = new Bubble();
	    			b.kind = dis.readByte();
	    			b.x = dis.readShort();
	    			b.y = dis.readShort();
	    			boardBubbles.add(b);
	    		}
	    		musicOn = dis.readByte();
	            aimAngle = dis.readShort();
	            currentBubble.kind = dis.readByte();
	            nextBubble.kind = dis.readByte();
	            score = dis.readInt();
	            levelScoreGoal = dis.readInt();
	            roundTimerLimit = dis.readInt();
	            roundTimer = dis.readInt();
	            rowParity = dis.readByte();
	            bubbleKinds = dis.readByte();
	            dis.close();
	            bais.close();
	    	} else {
	    		System.out.println("Load Null");
	    	}
	    	recordStore.closeRecordStore();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Left lowers and right raises the shared volume by 20 within 0–100. Reaching 0 stops the
	 * music. Raising it from silence restarts the music, with track 0 on the intro and title
	 * screens and track 1 on the pause menu.
	 */
	private static void adjustVolume() {
		if (lastKey == -3 || lastKey == 52) {
			sound.volume -= 20;
	        if (sound.volume < 0) {
	        	sound.volume = 0;
	        }
	        sound.applyVolume();
	        if (sound.volume <= 0 && sound.playing) {
	            soundOn = false;
	            sound.release();
	        }
		} else if (lastKey == -4 || lastKey == 54) {
	        sound.volume += 20;
	        if (sound.volume > 100) {
	        	sound.volume = 100;
	        }
	        sound.applyVolume();

	        if ((sound.volume > 0) && !sound.playing) {
	            soundOn = true;
	            SoundPlayer.resume();
	            if ((screen != 1) && (screen != 3)) {
	                if (screen == 4) {
	                    soundTrack = 1;
	                    sound.setMode(soundTrack);
	                }
	            } else {
	                soundTrack = 0;
	                sound.setMode(soundTrack);
	            }
	        }
		}
	}
}
