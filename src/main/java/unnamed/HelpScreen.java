/*
 * Shows a paged help screen for a 240x320 canvas, plus static helpers for drawing framed panels,
 * sprite-strip frames and digit images. loadSection picks the text for a mode, builds the section
 * list, and precomputes how many pages each section fills. draw then finds the section holding
 * currentPage and scrolls that section's wrapped text into a clipped window. turnPage moves
 * currentPage with wraparound, and onCommand sets finished and frees the text when the right soft
 * key is pressed.
 */
package unnamed;

import com.GameMainCanvas;
import com.Player;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen{
	/**
	 * Each inner array holds one section: index 0 is its heading and the rest are paragraphs that
	 * get wrapped.
	 */
	private String[][] sections;
	/**
	 * Pages per section, in the same order as sections; draw subtracts these counts to map a
	 * global page to a section.
	 */
	private int[] sectionPageCounts;
	private int totalPages;
	private GameMainCanvas game;
	private int lineHeight;
	private int panelHeight;
	private int linesPerPage;
	/**
	 * Zero-based page index across all sections together, not within one section.
	 */
	private int currentPage;
	public boolean finished;
	private String[] introLines;
	private String[] moveLines;
	private String[] menuLines;
	private String[] equipLines;
	private String[] statusLines;
	private int mode;

	public HelpScreen(GameMainCanvas game)
	{
		this.game = game;
	}

	/**
	 * Must run before draw, because it sets sections, linesPerPage and the page counts that draw
	 * reads. Mode 0 is the single about page, mode 1 is the intro plus four help sections, and
	 * mode 2 is the same without the intro.
	 */
	public final void loadSection(int mode)
	{
		this.mode = mode;
		this.finished = false;
		this.totalPages = 0;
		this.currentPage = 0;
		// The help arrays are built for every positive mode, but introLines only for mode 1, which
		// is the only mode that uses it.
		if (mode > 0) {
			if (mode == 1) {
				introLines = new String[]{
					"-背景介绍-",
					"战国时期，七国争霸。",
					" 庞涓为帮助魏王统一天下四处征战。",
					"结果处处被主张兼爱非攻的墨家子弟阻挠，结下深仇。",
					"另一方面，身处魏国的公孙鞅要从魏国逃往秦国。",
					"庞涓一再阻挠，两人斗智斗勇。",
					"再加上孙膑的妹妹为了替兄报仇，潜伏到了庞涓身旁……",
					"且看这一系列纠结演成传奇……"
				};
			}
			moveLines = new String[]{
				"-基本操作-",
				"行走界面：",
				"“2”、“4”、“6”、“8”键或 “上”、“下”、“左”、“右”键控制人物行走。",
				"“确定键”或“5”键触发对话，打开宝箱，继续对话等。",
				" 左软键打开菜单。",
				"避怪功能在打败朱晶以后开通，“#”键在任何地图都能切换“是否避怪”。"
			};
			menuLines = new String[]{
				"-系统、战斗界面-",
				"“2”、“4”、“6”、“8”键或 “上”、“下”、“左”、“右”键选择需要操作的选项。",
				"左软键、“5”、“确定”键，确定选择。",
				"右软键返回上一层或退出选择。"
			};
			equipLines = new String[]{
				"-装备属性-",
				"锻造：",
				"装备可以靠锻造提高基本属性，每件装备可以锻造五次，用颜色区分。0到5级的颜色分别为：白，绿，蓝，紫，橙，红",
				"锻造武器：需要铁矿+宝石，",
				"锻造防具：需要兽皮+宝石。",
				"合成：",
				"材料合成：劣质的铁矿X3可以合成出普通的铁矿X1。普通铁矿X3可以合成精致的铁矿X1。（兽皮、宝石也是同样合成公式。），",
				"装备合成：带前缀的迅影、浩劫、暴怒、元神、幽冥装备为的基础装备，精准、渴望、预言、恐惧、蔷薇、悲剧为套装装备，需由基础装备合成得到。穿上一套前缀相同的套装装备后，效果十分惊人！ ",
				"提示：材料越好，锻造装备的时候获得的装备属性也就会越好。一件装备只能锻造五次，所以一定要认真考虑使用什么品质的锻造材料。",
				"前缀装备的属性：",
				"迅影之 加资质与敏捷。",
				" 暴怒之 加根骨与外功。",
				" 浩劫之 加外功与敏捷。",
				"元神之 加灵力与根骨。",
				"  幽冥之 加灵力与敏捷。",
				" 恐惧之 在幽冥装备+10的基础上，另外附带特殊效果。",
				"精准之 在浩劫装备+10的基础上，另外附带特殊效果。",
				" 预言之 在暴怒装备+10的基础上，另外附带特殊效果。",
				" 渴望之 在迅影装备+10的基础上，另外附带特殊效果。",
				"蔷薇之 在元神装备+10的基础上，另外附带特殊效果。",
				"  悲剧之 减所有属性（隐藏属性未知）。",
				"前缀装备获得方法：",
				" 带前缀的基础装备可以打怪获得。带前缀的套装装备必须合成获得或任务奖励获得。",
				"前缀和前缀加值相同的2件装备可以合成前缀相同但加值+1的1件装备。如2把浩劫之铁剑+1合成得：1把浩劫之铁剑+2。",
				"前缀相同、加值都为10、锻造等级都为5的2件装备，可以合成为1个套装部件，如：2把浩劫之铁剑+10，并且锻造等级为5，合成得：1把精准之铁剑。"
			};
			statusLines = new String[]{
				"-属性与战斗-",
				" 人物属性：",
				"人物的属性分外功、敏捷、资质、灵力、根骨。",
				"自身能力与技能的强弱全部由属性决定，所以升级加点是必不可少的步骤。",
				"外功能够大幅度的提升普通攻击和墨家止戈剑技能的伤害。",
				"根骨决定了玩家的生命并且小幅度的调节了闪避值，灵力不但决定了玩家的内力值还与一些辅助技能有关。",
				"玩家的暴击概率和闪避概率是主要由敏捷决定，其他的属性也略微调整了暴击的高率，敏捷还大大提高群攻技能的伤害。",
				"自身的防御只由资质决定，并且还调节其他属性状态包括技能的效果，所以前期加资质是很重要的。",
				" 战斗：",
				"普通攻击照成的伤害与攻击属性有关，加点和穿装备能够提高这一效果。 ",
				" 技能攻击照成的伤害是技能效果附加普通攻击的伤害，并且技能一旦升级到第九重威力会大大增强。并且一些原本是单体的技能也能变成群体。",
				" 怪物的属性分为小怪，头目和BOSS,一般遇见的都是小怪，头目有一定机率会碰上，对战难度比小怪要高，BOSS战一般在剧情里触发，难度最高。由于防御值对怪物的暴击和BOSS的技能没有太多作用，所以中后期适当加些根骨保证血量才是生存之道。"
			};
		}
		switch(mode){
			case 0:
				// The about text is split on CRLF, and its heading is put in slot 0 so the layout
				// matches the other sections.
				String[] lines = Player.splitString(Player.aboutUs, "\r\n");
				String[] printLines;
				(printLines = new String[lines.length+1])[0]="游戏关于";
				for(int i = 1; i<printLines.length; i++){
					printLines[i]=lines[i-1];
				}
				if(lines==null){//没有关于我们的文字
					sections = new String[][]{
						new String[]{"关于我们","应用名称:","xxxx","  "," "," ","  ","  "," "},
					};
					break;
				}
				sections = new String[][]{printLines};
				break;
			case 1:
				sections = new String[][]{
					this.introLines,
					this.moveLines,
					this.menuLines,
					this.equipLines,
					this.statusLines
				};
				break;
			case 2:
				sections = new String[][]{
					this.moveLines,
					this.menuLines,
					this.equipLines,
					this.statusLines
				};
				break;
			default:
				break;
		}

		this.panelHeight = 250;

		// Wrapping is based on one full-width glyph, so each character is counted as that wide
		// inside a 220-pixel text width.
		int charWidth = GameUtils.defaultFont.stringWidth("啊");
		this.lineHeight = GameUtils.defaultFont.getHeight();

		int charsPerLine = 220/charWidth;

		this.linesPerPage = this.panelHeight / this.lineHeight;

		this.sectionPageCounts = new int[sections.length];

		for (int i = 0; i < sections.length; i++)
		{
			int totalLines = 0;
			this.sectionPageCounts[i] = 0;

			// Starts at 1 so the heading is not counted. Each paragraph takes ceil(length /
			// charsPerLine) rows, so an empty string takes none. For example, with charsPerLine
			// 18, a 40-character line gives 40/18 = 2, plus 1 for the remainder, making 3 rows.
			for (int j = 1; j < sections[i].length; j++) {
				totalLines += sections[i][j].length() % charsPerLine == 0 ? sections[i][j].length() / charsPerLine : sections[i][j].length() / charsPerLine + 1;
			}

			// Rounds rows up to whole pages. For example, with lineHeight 14, linesPerPage is
			// 250/14 = 17, so 35 rows make 3 pages.
			this.sectionPageCounts[i] += totalLines % this.linesPerPage == 0 ? totalLines / this.linesPerPage : totalLines / this.linesPerPage + 1;

			this.totalPages += this.sectionPageCounts[i];
		}
	}

	public final void draw(Graphics g)
	{
		g.setColor(0x4c1815);
		g.fillRect(0, 0, 240, 320);

		if(GameMainCanvas.uiImages==null){
			GameMainCanvas.loadUiImages();
		}

		drawFrame(g,GameMainCanvas.uiImages,GameMainCanvas.frameImage,0,0,240,320);

		g.setColor(0xffffff);
		g.setFont(GameUtils.defaultFont);

		// The about page is drawn unclipped at one fixed line spacing and is never paged.
		if (this.mode == 0) {
			g.drawString(sections[0][0], 240 - GameUtils.defaultFont.stringWidth(sections[0][0]) >> 1, 5, 0);
			for (int i = 1;i < sections[0].length; i++) {
				g.drawString(sections[0][i], 15, 25 + i * GameUtils.defaultFont.getHeight(), 0);
			}
			g.drawString("返回", 230, 310, 40);
			return;
		}
		int pageSum = 0;
		int pageSection = 0;
		int section;
		// Adds up section page counts until the total passes currentPage, then backs off one
		// section so pageSum holds the pages before it. For example, with counts {2,3} and
		// currentPage 3, the total reaches 5 at section 1 and pageSum becomes 2.
		for (section = 0; section < sections.length; section++)
		{
			pageSum += sectionPageCounts[section];
			if (pageSum >= this.currentPage + 1) {
				pageSection = section;
				pageSum -= sectionPageCounts[section];
				break;
			}
		}

		g.drawString(sections[pageSection][0], 240 - GameUtils.defaultFont.stringWidth(sections[pageSection][0]) >> 1, 5, 0);
		// The clip limits text to exactly one page of rows below the heading.
		g.setClip(0, 25, 240, this.linesPerPage * this.lineHeight);

		// The whole section is drawn each frame, shifted up by the pages already passed within it.
		// Page offset 1 with 17 rows of 14 pixels starts at 25 - 238 = -213.
		int drawY = 25 - (this.currentPage - pageSum) * this.linesPerPage * this.lineHeight;

		int charsPerLine = 220 / g.getFont().stringWidth("上");

		for (int i = 1; i < sections[section].length; i++) {
			String s = sections[section][i];
			// Row count is computed as in loadSection, with an empty paragraph drawing nothing, so
			// the page offsets line up with the stored counts.
			int lines = s.length() / charsPerLine;
			if (s.length() % charsPerLine == 0) {
				lines--;
			}
			for (int j = 0; j < lines + 1; j++) {
				g.drawString(s.substring(j * charsPerLine, s.length() < j * charsPerLine + charsPerLine ? s.length() : j * charsPerLine + charsPerLine), 5, drawY, 0);
				drawY += this.lineHeight;
			}
		}

		g.setClip(0, 0, 240, 320);
		// Page indicator drawn after the clip is reset, with the page shown one-based.
		g.drawString((this.currentPage + 1) + "/" + this.totalPages, 30, 320 - this.lineHeight - 5, 0);
		g.drawString("返回", 230, 310, 40);
	}

	public final void release()
	{
		this.sections = null;
		this.sectionPageCounts = null;
		this.introLines = null;
		this.moveLines = null;
		this.menuLines = null;
		this.equipLines = null;
		this.statusLines = null;
		System.gc();
	}

	/**
	 * Key code 1 steps back and 6 steps forward, and the other codes do nothing. Both directions
	 * wrap: from page 0, currentPage is first set to totalPages, so it becomes totalPages-1, the
	 * last page.
	 */
	public final void turnPage(int keyCode)
	{
		switch (keyCode) {
			case 1:
				if (this.currentPage == 0) {
					this.currentPage = totalPages;
				}
				this.currentPage = ((this.currentPage - 1) % this.totalPages);
				return;
			case 6:
				this.currentPage = ((this.currentPage + 1) % this.totalPages);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
		}
	}

	/**
	 * After this, the text arrays are null until loadSection runs again, so finished tells the
	 * owner to stop drawing.
	 */
	public final void onCommand(Command command) {
		if (command == this.game.softKeys.getRightCommand()) {
			this.finished = true;
			release();
		}
	}

	public HelpScreen()
	{
	}

	/**
	 * Treats img as a vertical strip of equal frames. It clips to one frame cell and shifts the
	 * image up by frame*height, then restores the full-screen clip.
	 */
	public static void drawScrollImageV(Graphics g,Image img, int frame, int width, int height, int x, int y)
	{
		g.setClip(x, y, width, height);
		g.drawImage(img, x, y - frame*height, 20);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Horizontal version: frame 2 with width 10 draws the strip at x-20, so the third cell lands
	 * in the clip.
	 */
	public static void drawScrollImageH(Graphics g,Image img, int frame, int width, int height, int x, int y)
	{
		g.setClip(x, y, width, height);
		g.drawImage(img, x - frame*width, y, 20);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * 将img数组中的图片平铺为边框
	 * @param g 画笔
	 * */
	public static void drawFrame(Graphics g, Image img[], Image corners,int x, int y, int w, int h)
	{
		// Uses integer division, so any pixels left over past the last whole tile stay unfilled.
		int imgWCount = w/img[0].getWidth();  //计算铺图个数 img[0]是水平边框
		int imgHCount = h/img[2].getHeight();//计算铺图个数 img[2]是垂直边框
		int i;
		for(i=0;i<imgWCount;i++){
			//只铺img[0](上边)和img[1](下边)
			g.drawImage(img[0],x+img[0].getWidth()*i,y,20);
			g.drawImage(img[1],x+img[0].getWidth()*i,y+h-img[0].getHeight(),20);
		}
		for(i=0;i<imgHCount;i++){
			//只铺img[2](左边)和img[3](右边)
			g.drawImage(img[2],x,y+img[2].getHeight()*i,20);
			g.drawImage(img[3],x+w-img[2].getWidth(),y+img[2].getHeight()*i,20);
		}
		// The corners image holds four quarter-width frames: top-left, top-right, bottom-left and
		// bottom-right, drawn in that order.
		drawScrollImageH(g,corners,0,corners.getWidth()>>2,corners.getHeight(),x,y);
		drawScrollImageH(g,corners,1,corners.getWidth()>>2,corners.getHeight(),x+w-(corners.getWidth()>>2),y);
		drawScrollImageH(g,corners,2,corners.getWidth()>>2,corners.getHeight(),x,y+h-corners.getHeight());
		drawScrollImageH(g,corners,3,corners.getWidth()>>2,corners.getHeight(),x+w-(corners.getWidth()>>2),y+h-corners.getHeight());
	}
	/**
	 * 将img数组中的图片平铺为边框
	 * @param g 画笔
	 * */
	public static void drawFrameAt(Graphics g, Image img[], Image corners,int x, int y, int w, int h)
	{
		// One extra tile covers the leftover pixels, and the clip set below trims the overflow.
		int imgWCount = w/img[0].getWidth()+1;  //计算铺图个数 img[0]是水平边框
		int imgHCount = h/img[2].getHeight()+1;//计算铺图个数 img[2]是垂直边框
		int i;
		g.setClip(x, 0, w, h);
		for(i=0;i<imgWCount;i++){
			//只铺img[0](上边)和img[1](下边)
			g.drawImage(img[0],x+img[0].getWidth()*i,0,20);
			g.drawImage(img[1],x+img[0].getWidth()*i,0+h-img[0].getHeight(),20);
		}
		for(i=0;i<imgHCount;i++){
			//只铺img[2](左边)和img[3](右边)
			g.drawImage(img[2],x,0+img[2].getHeight()*i,20);
			g.drawImage(img[3],x+w-img[2].getWidth(),0+img[2].getHeight()*i,20);
		}
		// Every corner call resets the clip to the full screen, so the corners are drawn
		// unclipped.
		drawScrollImageH(g,corners,0,corners.getWidth()>>2,corners.getHeight(),x,0);
		drawScrollImageH(g,corners,1,corners.getWidth()>>2,corners.getHeight(),x+w-(corners.getWidth()>>2),0);
		drawScrollImageH(g,corners,2,corners.getWidth()>>2,corners.getHeight(),x,0+h-corners.getHeight());
		drawScrollImageH(g,corners,3,corners.getWidth()>>2,corners.getHeight(),x+w-(corners.getWidth()>>2),0+h-corners.getHeight());
	}
	/**
	 * Draws data one digit at a time from a strip of frameCount digit frames, starting 2 pixels
	 * right of x, and returns the x just past the last digit. For 305, the digits are 305%1000/100
	 * = 3, 305%100/10 = 0 and 305%10 = 5.
	 */
	public static int drawNumber(Graphics g ,Image img, int data, int x, int y, int frameCount)
	{
		int length = Integer.toString(data).length();
		int digitX = x + 2;
		for(int i=length;i>0;i--){
			drawScrollImageH(g,img,data % power(10,i) / ( (i-1) >0 ? power(10,i-1) : 1 ),img.getWidth()/frameCount,img.getHeight(),digitX,y);
			digitX+=img.getWidth()/frameCount;
		}
		return digitX;
	}


	public static int drawSeparator(Graphics g, Image img, int x, int y, int token) {
		// Draws frame 10 of an 11-frame strip, then returns x advanced by one frame width less 2,
		// so the next image overlaps slightly.
		HelpScreen.drawScrollImageH(g, img, 10, img.getWidth() / 11, img.getHeight(), x, y);
		x = (x += img.getWidth() / 11) - 2;
		return x;
	}

	/**
	 * For pow 1 it returns 10 whatever num is. For larger pow it multiplies num by 10 pow-1 times,
	 * so power(10,3) gives 1000.
	 */
	public static int power(int num, int pow)
	{
		if(pow==0)
		{
			return 1;
		}
		if(pow==1)
		{
			return 10;
		}
		if(pow>1)
		{
			for(int i=0;i<pow-1;i++)
			{
				num*=10;
			}
		}
		return num;
	}

}
