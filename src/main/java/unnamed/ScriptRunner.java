/*
 * Interprets a scene's event scripts: load reads them from a data stream, one script at a time is
 * made current, its init commands run at once, and update then steps through the rest. runRoot
 * executes one command by its key. When it returns true, runEvents goes straight on to the next
 * command. When it returns false, the script pauses: update either polls a timer, a camera move or
 * a role walk, or waits for a listener callback (talk end, dialog result, action end,
 * handleMessage) to set the running state again. Conditions in if blocks are parsed from text and
 * checked against game state, and finished ordered scripts raise the shared eventId, which decides
 * which positive-id script may start next.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏中事件或剧情脚本的执行器.
 * 同一时间只执行一个事件, 先执行初始化指令, 然后逐条执行脚本指令.
 */
public final class ScriptRunner implements TalkListener, Callback, DialogListener, ItemListener2
{
	/**
	 * Game world the commands act on; release sets it to null, after which runRoot stops any
	 * script.
	 */
	private GameEngine world;
	/**
	 * Id of a script to start once the current one ends, set by the runEvent command; -1 means
	 * none.
	 */
	public int nextEvent=-1;

	/** 提示框返回的选择值 */
	private int tipValue;

	/** 该场景的所有事件列表 */
	private Script[] scripts;

	/** 事件Id, 用于控制剧情脚本的顺序. */
	public static int eventId;

	/** 脚本创建的精灵对象和图片, 按名称存放 */
	private Hashtable objects;

	/**
	 * Clock tick at which the current timed wait began; update compares elapsed ticks against
	 * delayTime.
	 */
	private long startTime;

	// 用于等待
	private long delayTime;

	// 等待时显示的倒计时文字
	private int[] delayPos;

	// 等待动作结束的剧情对象
	private Vector eventSprites=new Vector();

	/** 当前执行的事件 */
	private Script currentScript;
	/**
	 * Set true by runRoot for every command, and cleared by conkey, delay and when a script ends.
	 */
	public boolean dirty;

	/** 可按键跳过 */
	private boolean skipping;

	/** 同步执行: 动作不等待完成 */
	private boolean syncing;

	/** 控制键 */
	private int conKey=0;

	/**
	 * Roles whose walk, jump, act or skill the runner waits on; a wait ends when this list
	 * empties, through isRoleWalkDone or removeRoleAction.
	 */
	private Vector roleActions=new Vector();

	/**
	 * Camera move in progress as {direction, speed, target}, read by stepWindowMove.
	 */
	private int[] windowMove;

	/** 控制提示字符串 */
	public String conkeyText;

	/** 是否在显示控制提示 */
	private boolean showingTip;

	/**
	 * How long, in milliseconds, drawTip keeps the control-key hint on screen after a wrong key.
	 */
	private long tipDuration=2000;

	/** 提示的开始时间 */
	private long tipStart;
	/**
	 * Glyphs for the skip label, built the first time draw needs them and dropped by clears.
	 */
	private static Glyph[] skipButtons;

	/** 当前事件需要结束 */
	public boolean stopped;

	/** 事件脚本的当前状态 */
	private byte state;

	/** 支持的比较运算符 */
	private static String[] operators;
	/**
	 * Darling id stored by saveFaily and put back by loadFaily; -1 after initStatics.
	 */
	private static int savedFaily;

	/**
	 * Dialogue box for the textBox command, created on first use and reused.
	 */
	private TalkBox talkBox;
	private boolean talkShowing;
	/**
	 * Effects added by drawEffect; they are removed from the world together when a timed wait
	 * ends.
	 */
	private Vector effects;
	/**
	 * Image drawn by draw while imageShown is set, either a cached one from objects or one loaded
	 * from the map resource folder.
	 */
	private Image mapImage;
	/**
	 * Key under which the shown image may be cached in objects, so removeImage can drop it.
	 */
	private String imageName;
	private boolean imageShown;
	private int imageX;
	private int imageY;
	/**
	 * Runs once when the class loads, registering it and setting the shared defaults.
	 */
	static
	{
		Static.regClass(18);
		initStatics();
	}

	/**
	 * Creates a new instance of the <tt>ScriptRunner</tt> class.
	 */
	public ScriptRunner(GameEngine world)
	{
		// The objects table is created here, so lookups in it work before any sprite is added.
		this.world = world;
		objects = new Hashtable();
	}

	/**
	 * Gets the <tt>Script</tt> with the given id.
	 * @return <tt>Script</tt> with the given id, or <tt>null</tt> if the Script
	 * could not be found.
	 */
	public final Script findScript(int id)
	{
		// Linear search that skips null slots and returns the first script with a matching id;
		// before load, or when the scene had no scripts, it returns null.
		if (scripts != null)
		{
			for (int i=0; i<scripts.length; i++)
			{
				if
					(scripts[i] != null &&
					scripts[i].id == id)
				{
					return scripts[i];
				}
			}
		}
		return null;
	}

	/**
	 * Decides whether a script may become current. Negative ids are free events that can run until
	 * they finish (repeatable ones are rewound instead of finished, so they stay ready). Positive
	 * ids are ordered and run only when equal to eventId: with eventId 2 only script 2 qualifies.
	 * Id 0 never runs.
	 */
	private final boolean isReady(Script event)
	{
		// 负数 id: 未执行完即可运行; 正数 id: 只有与 eventId 相等时才运行
		if (event.id<0)
			if (!event.finished)
				return true;
			else
				return false;
		else if (event.id>0)
			if (eventId==event.id)
				return true;
			else
				return false;
		else
			return false;

	}

	/**
	 * Resolves a role id from a command: -1 is the script's own root role, and any other id is
	 * looked up among the world's units and may give null.
	 */
	private final ActionRole findRole(int id, Script event)
	{
		if (id == -1)
		{
			return event.rootRole;
		}
		return world.findUnit(id);
	}

	/**
	 * @param roleId <tt>ActionRole</tt> 的 id 或者为 -1, 若为 -1, 使用事件的根角色
	 * @param x 目标 x
	 * @param y 目标 y
	 */
	public void setRoleWalk(int roleId, int x, int y, Script event)
	{	//找不到角色则返回
		ActionRole role = findRole(roleId, event);
		if (role==null){
			System.out.println("setRoleWalk error can not find role id="+roleId);
			return;
		}
		// The role is added to roleActions before its move starts so isRoleWalkDone tracks it; the
		// move itself is the knock-back motion towards (x, y).
		roleActions.addElement(role);
		role.knockBack(x,y);
		dirty=true;
	}

	/**
	 * Advances every pending role one step per call, so each is updated even after another reports
	 * unfinished. It returns true and empties the list only when all are done, and returns true at
	 * once when nothing is pending.
	 */
	private final boolean isRoleWalkDone()
	{
		if (roleActions.size()>0)
		{
			boolean stop = true;

			ActionRole role;
			for (int i = 0; i < roleActions.size(); i++)
			{
				role = (ActionRole)roleActions.elementAt(i);
				if (!role.updateKnockBack())
				{
					stop = false;
				}
			}
			if (stop)
			{
				roleActions.removeAllElements();
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Stores the move and switches to the window-move state, so update steps the camera each frame
	 * instead of running commands.
	 */
	public final void setWindowMove(int direction, int speed, int target)
	{
		windowMove = new int[]
					{
					direction, speed, target
					};
		dirty = true;
		setState(EVENT_WINDOWMOVE);
	}

	/** 按方向移动镜头, 到达目标坐标后返回 true. */
	private final boolean stepWindowMove()
	{
		// Direction 0 scrolls down until cameraY reaches the target, 1 scrolls up, and 2 and 3
		// scroll left and right on cameraX; any other value finishes at once. The tests use >= or
		// <=, so a step that passes the target also ends the move.
		switch (windowMove[0])
		{
			case 0:
			{
				world.camera.moveCamera(0, windowMove[1], true);
				if (world.camera.cameraY >= windowMove[2])
				{
					return true;
				}
			}
			return false;
			case 1:
			{
				world.camera.moveCamera(0, -windowMove[1], true);
				if (world.camera.cameraY <= windowMove[2])
				{
					return true;
				}
			}
			return false;
			case 2:
			{
				world.camera.moveCamera(-windowMove[1], 0, true);
				if (world.camera.cameraX <= windowMove[2])
				{
					return true;
				}
			}
			return false;
			case 3:
			{
				world.camera.moveCamera(windowMove[1], 0, true);
				if (world.camera.cameraX >= windowMove[2])
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}


	private final void drawTip(Graphics g)
	{
		if (conkeyText==null)
			return;
		// The panel is the text width plus 20 pixels of padding on each side, centred on a
		// 320-wide screen and placed 20 pixels above the bottom of a 240-high one.
		int width=ImageLoader.stringWidth(conkeyText)+40;
		int height=ImageLoader.lineHeight+20;

		int x=(320-width)>>1;
		int y=(240-height-20);

		// 过长的提示按固定宽度折行
		if (width>266)
		{
			// Long hints are capped at 266 wide, which leaves 226 for text after padding, and are
			// wrapped. A 500-pixel text gives 500/226+1 = 3 lines, while exactly 452 gives 2
			// because the remainder is zero. An x of 27 centres the 266 panel, as (320-266)/2 =
			// 27.
			width=266;
			int l1=ImageLoader.stringWidth(conkeyText)/226+1;
			if (ImageLoader.stringWidth(conkeyText)%226==0)
			{
				l1--;
			}
			height=l1*ImageLoader.lineHeight+20;
			x=27;
		}
		GameMain.animations.drawPanel(g,
							  x,
							  y,
							  width,
							  height);

		ImageLoader.drawText(
					  g,
					  conkeyText,
					  x+20,
					  y+10,
					  width-40,
					  height,
					  ImageLoader.textColor,
					  1,
					  0);

		// Hides the hint once tipDuration has passed since showTip; the check runs only while
		// drawing, so the hint goes on the next frame after that.
		if (System.currentTimeMillis()-tipStart>=tipDuration)
			showingTip=false;
	}

	/**
	 * Restarts the hint timer, so repeated wrong keys keep the hint visible.
	 */
	private final void showTip()
	{
		showingTip=true;
		tipStart=System.currentTimeMillis();
	}

	/**
	 * True while a conkey command is waiting for its key.
	 */
	public final boolean hasConKey()
	{
		if (conKey != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Keys -1 and -2 are ignored. In skip mode only key 18 acts: it closes any talk box, cancels a
	 * timed wait and resumes, and every skip-mode key returns false. Otherwise any key hides the
	 * hint. With a control key pending, the matching key resumes the script and returns true, and
	 * another key shows the hint and returns false; with none pending, every key returns true.
	 */
	public final boolean onKey(int key)
	{
		if (key==-1||key==-2)
			return false;
		if (skipping)
		{
			// 18: 确认键
			if (key == 18)
			{
				if (talkShowing)
					hideTalk();
				// Zeroing delayTime stops update from ending the wait later, since setState here
				// already resumes.
				if (delayTime != 0)
				{
					delayTime = 0;
					delayPos = null;
				}
				setState(EVENT_RUNNING);
				skipping = false;
			}
			return false;
		}
		else
		{
			showingTip=false;
			if (conKey != 0)
			{
				if (key == conKey)
				{
					if (currentScript != null)
					{
						// A control key can be pending with no current script; then it is cleared
						// without changing state.
						setState(EVENT_RUNNING);
					}
					conKey = 0;
					return true;
				}
				else
					showTip();
			}
			else
				return true;
		}
		return false;
	}


	public final void draw(Graphics g)
	{
		// Countdown for the delay command is the remaining milliseconds over 1000, e.g. a 5000 ms
		// wait after 1200 ms shows 3, followed by the stored caption.
		if (delayPos != null)
		{
			int w = ImageLoader.drawNumber(
				g,
				DarlingScreen.numberImages[9],
				(int)(delayTime - (GameClock.getTicks() - startTime)) / 1000,
				20, 60,
				11
				);
			GameMain.wordFont.drawChars(g, delayPos, w + 2, 62);
		}

		if (imageShown)
		{
			g.drawImage(mapImage, imageX, imageY, 0);
		}
		if (talkShowing)
		{
			drawTalk(g);
		}
		if (skipping)
		{
			if (skipButtons == null)
				skipButtons = Glyph.toGlyphs("跳过");
			// Skip label glyphs are laid out left to right from x 285, each glyphHeight plus 2
			// pixels apart.
			for (int i = 0; i < skipButtons.length; i++)
				Glyph.drawGlyph(g, skipButtons[i], 285 + (Glyph.glyphHeight + 2) * i, 220, 16777215);
		}
		if (showingTip)
		{
			drawTip(g);
		}
	}

	public final boolean isRunning()
	{
		if (currentScript != null)
		{
			return true;
		}
		return false;
	}


	/**
	 * Called each frame. In the running state it executes commands; in the other states it polls
	 * the timed wait, the camera move or the role walk, and returns to running when that
	 * completes. Waits that end by callback simply sit in the delay state.
	 */
	public final void update()
	{
		switch (state)
		{
			case EVENT_RUNNING:
			{
				runEvents();
			}
			return;
			case EVENT_DELAY:
			{
				// Only a timed wait (delayTime non-zero) is ended here; when it came from the
				// delay command, which also set delayPos, the player is stopped.
				if (
					delayTime != 0 &&
					(GameClock.getTicks() - startTime >= delayTime)
					)
				{
					System.out.println("delayTime  end"+delayTime);
					setState(EVENT_RUNNING);
					delayTime = 0;
					if (delayPos != null)
						world.player.stopMoving();
					dirty=true;
					delayPos = null;

					// Effects from drawEffect last until a timed wait ends; then all are removed
					// from the world and the list is emptied.
					if (effects!=null && effects.size()>0)
					{
						for(int i=0;i<effects.size();i++)
						{
							Effect effect=(Effect)effects.elementAt(i);
							world.removeProjectile(effect);
						}
						effects.removeAllElements();
						return;
					}
				}
			}
			break;
			case EVENT_WINDOWMOVE:
			{
				if (stepWindowMove())
					setState(EVENT_RUNNING);
			}
			break;
			case EVENT_ROLEWALK:
			{
				if (isRoleWalkDone())
				{
					setState(EVENT_RUNNING);
					return;
				}
			}
			break;
		}
	}

	/**
	 * Maps a script key name to the game's key code; unknown names give 0, which leaves no control
	 * key pending.
	 */
	private final static int keyCode(String key)
	{
		if (key.equals("left"))
		{
			return 15;
		}
		else if (key.equals("right"))
		{
			return 16;
		}
		else if (key.equals("up"))
		{
			return 13;
		}
		else if (key.equals("down"))
		{
			return 14;
		}
		else if (key.equals("keyC"))
		{
			return 19;
		}
		else if (key.equals("keyA"))
		{
			return 17;
		}
		else if (key.equals("keyB"))
		{
			return 18;
		}
		else if (key.equals("key0"))
		{
			return 1;
		}
		else if (key.equals("keyStar"))
		{
			return 12;
		}
		else if (key.equals("keyPound"))
		{
			return 11;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * 执行一条 if 语句.
	 */
	public final boolean runIf(Script event)
	{
		// Runs an if block whose condition text is the first parameter. When it holds, commands
		// run one by one until else or endIf, and at else the index skips ahead to endIf. When it
		// fails, commands are stepped over until else, then those up to endIf run. Returns true
		// with the index on endIf, so runEvents moves past it, and false when a command waits or
		// the script runs out.
		String condition = event.getParams()[0];
		if (
			checkCondition(condition, event)
			)
		{
			event.advance(1);
			while (event.hasNext())
			{
				// A waiting command ends this call, and runEvents continues the branch after the
				// wait.
				if (!runRoot(event))
				{
					return false;
				}
				event.advance(1);
				if (!event.hasNext())
				{
					return false;
				}

				if (event.getKey().equals("else"))
				{
					event.advance(1);
					while (!event.getKey().equals("endIf"))
					{
						event.advance(1);
					}
					return true;
				}
				else if (event.getKey().equals("endIf"))
				{
					return true;
				}
			}
		}
		else
		{
			// Commands in the false branch are stepped over without running.
			event.advance(1);
			if (!event.hasNext())
			{
				return false;
			}
			while (event.hasNext())
			{
				if (event.getKey().equals("else"))
				{
					event.advance(1);
					while (!event.getKey().equals("endIf"))
					{
						if (!runRoot(event))
						{
							return false;
						}
						event.advance(1);
					}
					return true;
				}
				else if (event.getKey().equals("endIf"))
				{
					return true;
				}
				event.advance(1);
			}
		}
		return true;
	}

	/**
	 * Returns the index of the first operator the text starts with. The order in operators
	 * matters: >= is listed before > and <= before <, so ">=3" gives 1, not 2.
	 */
	private final int findOperator(String key)
	{
		for (int i = 0; i < operators.length; i++)
		{
			if (key.startsWith(operators[i]))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * 判断 if 语句的条件.
	 */
	private final boolean checkCondition(String key, Script event)
	{
		System.out.println("isConditionScript " + key);
		// Supports at most one & or | joining two comparisons. The & is looked for first, and a
		// split at position 0 is ignored. For example "getEvent()=2&getItem(5)>0" splits at the &,
		// and both halves must hold.
		int splitAt = key.indexOf("&");

		if (splitAt > 0)
		{
			if (
				checkCompare(key.substring(0, splitAt), event) &&
				checkCompare(key.substring(splitAt + 1, key.length()), event)
				)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			splitAt = key.indexOf("|");
			if (splitAt > 0)
			{
				if (checkCompare(key.substring(0, splitAt), event) ||
					checkCompare(key.substring(splitAt + 1, key.length()), event)
					)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return checkCompare(key, event);
	}

	/**
	 * Compares a function call on the left with a value on the right. The operator is found after
	 * the first ')', and the value starts after it: in "getEvent()>=3" the ')' is at 9, the
	 * operator is >=, and the value is the text from 12, "3". A value that is itself a function is
	 * only tested for equality. The value true means the left result is above 0, and false means 0
	 * or less. Any other value is parsed as an integer and compared with the matched operator.
	 */
	private final boolean checkCompare(String key, Script event)
	{
		int closeParen = key.indexOf(")");
		int opIndex = findOperator(key.substring(closeParen + 1, key.length()));
		if (opIndex == -1)
		{
			return false;
		}
		int result1 = evalFunction(key.substring(0, closeParen + 1), event);
		String value = key.substring(closeParen +
									 operators[opIndex].length() + 1,
									 key.length()).trim();

		int result2;
		// evalFunction gives -100 for text without parentheses, which marks a literal instead of a
		// function.
		if ((result2 = evalFunction(value, event)) == -100)
		{
			//如果不存在函数对比，则可能是true或false
			if (value.equals("true"))
			{
				if (result1 > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if (value.equals("false"))
			{
				if (result1 <= 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				switch (opIndex)
				{
					case 0:
					{
						if (Integer.parseInt(value) == result1)
						{
							return true;
						}
					}
					return false;
					case 1:
					{
						if (result1 >= Integer.parseInt(value))
						{
							return true;
						}
					}
					return false;
					case 2:
					{
						if (result1 > Integer.parseInt(value))
						{
							return true;
						}
					}
					return false;
					case 3:
					{
						if (result1 <= Integer.parseInt(value))
						{
							return true;
						}
					}
					return false;
					case 4:
					{
						if (result1 < Integer.parseInt(value))
						{
							return true;
						}
					}
					return false;
					case 5:
					{
						if (result1 != Integer.parseInt(value))
						{
							return true;
						}
					}
					return false;
					default:
					return false;
				}
			}
		}
		else
		{
			if (result1 == result2)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 执行一个函数, 不是函数时返回 -100.
	 */
	private final int evalFunction(String key, Script event)
	{
		// Parses name(args) using the first '(' and first ')', splits the arguments on commas and
		// returns the named value, with boolean ones as 1 or 0. Text without both brackets, or an
		// unknown name, gives -100.
		key = key.trim();
		int leftBracket = key.indexOf("(");
		int rightBracket = key.indexOf(")");
		if (
            (leftBracket != -1) &&
            (rightBracket != -1)
			)
		{
			String functionName = key.substring(0, leftBracket);
			String[] parameters = ImageLoader.split(key.substring(
																leftBracket + 1,
																rightBracket),
												"," );
			//getEvent返回当前事件序号
			if (functionName.equals("getEvent"))
			{
				return eventId;
			}

			//isBox返回菜单是否打开
			if (functionName.equals("isBox"))
			{
				if (GameScreen.menuOpen){
					return 1;
				}else{
					return 0;
				}
			}
			//getFaily返回精灵的值
			if (functionName.equals("getFaily"))
			{
				return GameMain.getSlotValue(Integer.parseInt(parameters[0]));
			}
			//getRand返回随机数的值
			if (functionName.equals("getRand"))
			{
				return ImageLoader.randomInt(0, 100);
			}
			//gettip返回控制值的值
			if (functionName.equals("gettip"))
			{
				return tipValue;
			}
			//getItem返回物品的值
			if (functionName.equals("getItem"))
			{
				int number=GameMain.stageController.getItemCount(Integer.parseInt(parameters[0]));
				System.out.println("getItem id="+parameters[0]+"number="+number);
				return number;
			}
			//getPoint返回购买点数的值
			if (functionName.equals("getPoint"))
			{
				if (GameMain.goodsAdded)
					return 1;
				else
					return 0;
			}
			//getGrade返回角色等级的值
			if (functionName.equals("getGrade"))
			{
				ActionRole role = null;
				if (parameters != null)
				{
					role = findRole(Integer.parseInt(parameters[0]), event);
					if (role != null)
					{
						return role.stats.level;
					}
				}
				return 0;
			}
			//getHp返回角色HP的值
			if (functionName.equals("getHp"))
			{
				ActionRole role = null;
				if (parameters != null)
				{
					role = findRole(Integer.parseInt(parameters[0]), event);
					if (role != null)
					{
						// HP as a percentage of maximum, with integer division: 45 of 90 gives 50,
						// and 1 of 3 gives 33.
						return ((role.stats.getHp()) * 100) / (role.stats.getMaxHp());
					}
				}
				return 0;
			}
			//getJD返回角色帧索引的值
			if (functionName.equals("getJD"))
			{
				ActionRole role = null;
				if (parameters != null)
				{
					role = findRole(Integer.parseInt(parameters[0]), event);
					if (role != null)
					{
						return ((Unit)role).frames;
					}
				}
				return 0;
			}
			//getState返回角色状态的值
			if (functionName.equals("getState"))
			{
				ActionRole role = null;
				if (parameters != null)
				{
					role = findRole(Integer.parseInt(parameters[0]), event);
					if (role != null)
					{
						return role.state;
					}
				}
				return 0;
			}

		}
		return -100;
	} //evalFunction

	/**
	 * Runs the init commands in one call. It moves past the current command and executes commands
	 * up to index initCount, so with initCount 3 and a start at 0 it runs indices 1 to 3. Return
	 * values are ignored, so nothing waits here; only a stop request ends it early, and that
	 * clears the current script.
	 */
	private final void dealInitRoot(Script script)
	{
		System.out.println("dealInitRoot");
		script.advance(1);
		while (script.index <
			   script.initCount + 1
				)
		{
			runRoot(script);
			if (stopped)
			{
				setCurrentScript(null);
				return;
			}
			script.advance(1);
		}
		System.out.println("end dealInitRoot");
	}

	/**
	 * Creates a unit from the spawner entry for animationId, places it at (x, y), which also
	 * becomes its home, and adds it to the world as a monster.
	 */
	private final void addRoleSprite(int id, int group, int animationId, int x, int y, int speed, int fallSpeed, int type)
	{
		Unit unit = new Unit(world.spawner, world, id, type);
		unit.setGroup(group);
		unit.setLevel(world.spawner.findEntry(animationId));
		unit.setSpeed(speed);
		unit.setHome(x, y);
		unit.setPosition(x, y, true);
		unit.fallSpeed = fallSpeed;
		world.addMonster(unit);
	} //addRoleSprite

	/**
	 * Starts a scripted move on a sprite object stored under the decimal text of id. Unless
	 * syncing, the runner is passed as the callback and the object is kept in eventSprites, so the
	 * end of the move can resume the script.
	 */
	private final void setMoveObject ( int id, int action, int xSpeed, int ySpeed, int direction, int length, Script event )
	{
		System.out.println("setMoveObject id="+id+"action="+action+"xSpeed"+xSpeed+"ySpeed"+ySpeed);
		MovableObject fly = (MovableObject)objects.get("" + id);
		if (fly == null)
		{
			System.out.println("setObjectAction error! id=" + id);
			return;
		}
		fly.startMove(action, xSpeed, ySpeed, direction, length, (!syncing) ? this : null);
		fly.frame.layer = 3;
		world.camera.addEntity(fly);
		if (!syncing)
			eventSprites.addElement(fly);
	}

	/**
	 * Plays an action on a role, or failing that on a sprite object or a piece of world equipment
	 * with that id. Returns true to continue when loop is -1 or nothing was found, and false to
	 * wait otherwise. The runner is given as listener only when not syncing and loop is not -1.
	 */
	private final boolean setObjectAction ( int id, int action, int loop, int speed, Script event )
	{
		System.out.println("setObjectAction id="+id+"action="+action+"loop"+loop);
		ActionRole role = findRole(id, event);
		if (role != null)
		{
			role.frame.visible = true;
			role.playAction(action, loop, speed, (!syncing && loop != -1) ? this : null);
			if (loop == -1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Equipment keeps its own layer, while script objects are put on layer 3.
			byte layer = 3;
			MovableObject fly = null;
			if (objects != null)
			{
				fly = (MovableObject)objects.get("" + id);
			}
			if (fly == null)
			{
				fly = world.findEquip(id);
				if (fly != null)
					layer = fly.frame.layer;
			}
			if (fly != null)
			{
				fly.frame.visible = true;
				fly.playAction(action, loop, speed, (!syncing && loop != -1) ? this : null);
				fly.frame.layer = layer;
				// Removed and added again, so the camera holds the object once after the layer
				// change.
				world.camera.removeEntity(fly);
				world.camera.addEntity(fly);
				if (!syncing && loop != -1)
					eventSprites.addElement(fly);
				if (loop == -1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		System.out.println("setObjectAction error id=" + id);
		return true;
	}

	/**
	 * Executes the command at the script's index and reports whether runEvents may go on. True
	 * continues at once; false pauses until the state returns to running; false with stopped set
	 * ends the script. Unknown keys are logged and skipped.
	 */
	public final boolean runRoot(Script event)
	{
		if (world==null)
		{
			stopped=true;
			return false;
		}
		String key = event.getKey();
		String[] params = event.getParams();
		System.out.println("runRoot key="+key+"index"+event.index);
		dirty = true;
		if (key.startsWith("if"))
		{
			return runIf(event);
		}
		else if (key.equals("buyGame"))
		{
			// Opens the purchase menu only when no menu is open and goods were not yet added;
			// otherwise the command does nothing and the script continues.
			if (!GameScreen.menuOpen && !GameMain.goodsAdded)
			{
				GameScreen.showMenu(this,0, GameMain.counters[0], null);
				return false;
			}
		}
		else if (key.equals("saveGame"))
		{
			GameMain.saveGame();
		}
		else if (key.equals("showFace"))
		{
			if (params[0].equals("true"))
			{
				world.showFace();
			}
			else
			{
				world.hideFace();
			}
		}
		else if (key.equals("backColor"))
		{
			world.camera.swapBackgroundColor(ImageLoader.parseColor(params[0]));
		}
		else if (key.equals("alter"))
		{
			if (params[0].equals("true"))
				world.tryChangeBody();
			else
				world.changeBodyBack();
		}
		else if (key.equals("resetColor"))
		{
			world.camera.swapBackgroundColor(-1);
		}
		else if (key.equals("openGear"))
		{
			// Opening or closing a gear waits for the gear to call back unless syncing; a missing
			// gear is logged and skipped.
			Gear gear=world.findGear(Integer.parseInt(params[0]));
			if (gear!=null){
				gear.open();
				if (syncing)
					return true;
				else{
					gear.listener=this;
					return false;
				}
			}else
				System.out.println("closeGear error id="+params[0]);
		}	else if (key.equals("closeGear"))
		{
			Gear gear=world.findGear(Integer.parseInt(params[0]));
			if (gear!=null){
				gear.close();
				if (syncing)
					return true;
				else{
					gear.listener=this;
					return false;
				}
			}else
				System.out.println("closeGear error id="+params[0]);
		}	else if (key.equals("closeUI"))
		{
			GameMain.itemNames[Integer.parseInt(params[0])]=params[1];
		}	else if (key.equals("openUI"))
		{
		GameMain.itemNames[Integer.parseInt(params[0])]=null;
		}	else if (key.equals("runEvent"))
		{
			// Ends this script; runEvents then starts the script with this id.
			nextEvent=Integer.parseInt(params[0]);
			stopped=true;
			return false;
		}    else if (key.equals("setEvent"))
		{
			// Changes which ordered script may run next, as isReady compares positive ids with
			// eventId.
			eventId=Integer.parseInt(params[0]);
		}else if (key.equals("saveFaily"))
		{
			savedFaily=GameMain.darlingId;
			System.out.println("保存精灵id="+savedFaily);
		}else if (key.equals("loadFaily"))
		{
			GameMain.darlingId=savedFaily;
			System.out.println("恢复精灵id="+savedFaily);
		}else if (key.equals("setFix"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.setFacing(Byte.parseByte(params[1]));
				role.setState((byte)1);
			}
		}else if (key.equals("invincibility"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.blocked=params[1].equals("true")?true:false;
			}
		}else if (key.equals("hideMap"))
		{
			world.camera.hideMap=params[0].equals("true");
		}	else if (key.equals("hideYuanjing"))
		{
			world.camera.hideLayers =params[0].equals("true");
		}	else if (key.equals("hideJinjing"))
		{
			world.camera.hideOverlayLayer =params[0].equals("true");
		}	else if (key.equals("hideRoad"))
		{
			world.camera.hideTiles =params[0].equals("true");
		}	else if (key.equals("setState"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.setState(Byte.parseByte(params[1]));
			}
		}
		else if (key.equals("playAct")) //角色动作事件
		{
			// Parameters are id, action, loop and speed; setObjectAction decides whether to wait.
			return setObjectAction(Integer.parseInt(params[0]),
								   Integer.parseInt(params[1]),
								   Integer.parseInt(params[2]),
								   Integer.parseInt(params[3]), event);
		}
		else if (key.equals("blackScreen"))
		{
			// Screen transitions pause the script and report back through GameMain.onFinish.
			GameMain.startTransitionType(0);
			GameMain.onFinish=this;
			return false;
		}	else if (key.equals("cleanBlack"))
		{
			GameMain.startTransitionType(1);
			GameMain.onFinish=this;
			return false;
		}
		else if (key.equals("concuss"))
		{
			// Parameters are passed in the order third, first, second.
			world.startShake(Integer.parseInt(params[2]),
							   Integer.parseInt(params[0]),
							   Integer.parseInt(params[1]));
		} else if (key.equals("flashScreen"))
		{
			world.startFlash(Integer.parseInt(params[2]),
							   ImageLoader.parseColor(params[1]),
							   Integer.parseInt(params[0]));
		}
		else if (key.equals("changeScreen"))
		{
			GameMain.startTransitionType(Integer.parseInt(params[0]));
			GameMain.onFinish=this;
			return false;
		}
		else if (key.equals("addEffects")) //添加动画
		{
			loadSprite(params[0], params[1]);
		}
		else if (key.equals("delayTime")) //等待时间事件
		{
			// delayTime takes milliseconds as written, unlike delay below, which takes seconds and
			// shows a countdown.
			startTime = GameClock.getTicks();
			delayTime = Integer.parseInt(params[0]);
			delayPos = null;
			setState(EVENT_DELAY);
			return false;
		}
		else if (key.equals("ui"))
		{
			world.handleSystemKey(Byte.parseByte(params[0]));
		}
		else if (key.equals("setLv")) //设置玩家等级
		{
			world.player.stats.setLevel(Integer.parseInt(params[0]));
		}
		else if (key.equals("syn")) //同步剧情线
		{
			// In sync mode runEvents ignores false results, so the following commands start
			// together instead of waiting one by one.
			syncing = true;
		}
		else if (key.equals("endSyn")) //同步剧情线
		{
			// Leaving sync mode returns false, so runEvents pauses at this point.
			syncing = false;
			return false;
		}
		else if (key.equals("conkey")) //添加控制键
		{
			// Pauses until the named key is pressed in onKey; conkeyText is the hint shown after a
			// wrong key.
			conKey = ScriptRunner.keyCode(params[0]);
			conkeyText = params[1];
			dirty = false;
			return false;
		}
		else if (key.equals("tip")) //事件说明
		{
			dirty = true;
			// The dialog's answer is stored by onDialogResult in tipValue, which conditions read
			// with gettip().
			setState(EVENT_DELAY);
			GameScreen.showDialog(this,
								  ImageLoader.split(params[0], "&" ),
								  Byte.parseByte(params[1]));
			return false;
		}
		else if (key.equals("ftip")) //事件说明
		{
			world.showMessage(params[0], Integer.parseInt(params[1]));
		}
		else if (key.equals("endtip")) //事件说明
		{
			world.showMessage(null, 0);
		}
		else if (key.equals("return"))
		{
			stopped = true;
			return false;
		}
		else if (key.equals("killAllEnemy"))
		{
			world.resetMonsters();
		}
		else if (key.equals("moveFaily"))
		{
			// Parameters are id, action, direction, length, x speed and y speed; the script waits
			// for the move only when not syncing.
			setMoveObject(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[4]), Integer.parseInt(params[5]), Integer.parseInt(params[2]), Integer.parseInt(params[3]), event);
			return syncing;
		}
		else if (key.equals("initFaily")) //添加精灵
		{
			addSpriteObject(params[0], params[1], params[2]);
		}
		else if (key.equals("addFaily"))
		{
			GameMain.setSlotValue(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
		}
		else if (key.equals("equitFaily"))
		{

			GameMain.darlingId = Integer.parseInt(params[0]);
		}
		else if (key.equals("addItem")) //添加物品
		{
			GameMain.stageController.addGoods(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
		}
		else if (key.equals("delay")) //等待时间事件
		{
			startTime = GameClock.getTicks();
			// Seconds are turned into milliseconds, and delayPos makes draw show the countdown.
			delayTime = Integer.parseInt(params[0]) * 1000;
			delayPos = GameMain.wordFont.toChars("秒返回小屋");
			setState(EVENT_DELAY);
			dirty = false;
			return false;
		} //delay
		else if (key.equals("drawEffect")) //动画
		{
			// Parameters are effect id, screen x, screen y and a wait in milliseconds; addEffect
			// returns false only when that wait is positive.
			return addEffect(Integer.parseInt(params[0]),
											  Integer.parseInt(params[1]),
											  Integer.parseInt(params[2]),
											  Integer.parseInt(params[3])
											  );
		} //drawEffect
		else if (key.equals("map"))
		{
			// Stops the script and freezes the world before loading the new map.
			stopped=true;
			world.isFrozen=true;
			GameEngine.enterMap(Integer.parseInt(params[0]),
										Integer.parseInt(params[1]),
										Integer.parseInt(params[2]),
										Integer.parseInt(params[3]));
			return false;
		}
		else if (key.equals("setWindow")) //移动镜头到指定位置
		{
			world.camera.setCamera(Integer.parseInt(params[0]),Integer.parseInt(params[1]));
		}
		else if (key.equals("moveWinWithObj")) //设置镜头是否跟随对象
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.followCamera = params[1].equals("true");
			}
			else
			{
				// A role is looked up first; otherwise the raw parameter is the object key.
				MovableObject fly = (MovableObject)objects.get(params[0]);
				if (fly != null)
					fly.followCamera = params[1].equals("true");
			}
		}
		else if (key.equals("setPos")) //设置对象位置
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.setPosition(Integer.parseInt(params[1]), Integer.parseInt(params[2]), true);
				role.onMoved();
				// Team 0 is cast to PlayerActor, so a role on that team is expected to be the
				// player.
				if (role.team==0)
					((PlayerActor)role).refresh();
				if (role.followCamera)
					world.camera.centerOn(role, true);
			}
			else
			{
				MovableObject fly = (MovableObject)objects.get(params[0]);
				if (fly != null)
					fly.setPosition(Integer.parseInt(params[1]), Integer.parseInt(params[2]), false);
			}
		}
		else if (key.equals("hurtType"))
		{
			System.out.println("hurtType id="+params[0]+"type"+params[1]);
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.team=Byte.parseByte(params[1]);
			}
			else
			{
				System.out.println("<XXXXX  error XXXX id="+params[0]);
			}
		}
		else if (key.equals("setJD"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			((Unit)role).frames=Integer.parseInt(params[1]);
		}
		else if (key.equals("addPoint"))
		{
			world.addEnergy();
		}
		else if (key.equals("hide"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.frame.visible = false;
			}
			else
			{
				MovableObject fly = (MovableObject)objects.get(params[0]);
				if (fly == null)
					fly = world.findEquip(Integer.parseInt(params[0]));
				if (fly != null)
					fly.frame.visible = false;
				else
					System.out.println("hide object find not id=" + params[0]);
			}
			return true;
		} //hideFaily
		else if (key.equals("addUnit")) //添加一个单位
		{
			addRoleSprite(Integer.parseInt(params[0]),
											   Integer.parseInt(params[1]),
											   Integer.parseInt(params[2]),
											   Integer.parseInt(params[3]),
											   Integer.parseInt(params[4]),
											   Integer.parseInt(params[5]),
											   Integer.parseInt(params[6]),
											   Integer.parseInt(params[7]));
		}
		else if (key.equals("show")) //显示对象或者单位
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.frame.visible = true;
			}
			else
			{
				MovableObject fly = (MovableObject)objects.get(params[0]);
				if (fly == null)
					fly = world.findEquip(Integer.parseInt(params[0]));
				if (fly != null)
					fly.frame.visible = true;
				else
					System.out.println("<<Run Event error! key=show id=" +
									   params[0]);
			}
			return true;
		} //showFaily
		else if (key.equals("cleanFaily"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				world.camera.removeEntity(role);
			}
			else
			{
				MovableObject fly = (MovableObject)objects.get(params[0]);
				if (fly != null)
					world.camera.removeEntity(fly);
				else
					System.out.println("<<Run Event error! key=cleanFaily id=" +
									   params[0]);
			}
			return true;
		} //cleanFaily
		else if (key.equals("resetAbility"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			System.out.println("resetAbility id=="+Integer.parseInt(params[0]));
			if (role != null)
			{
				role.stats.refresh();
			}
			return true;
		} //resetAbilities
		else if (key.equals("addBuff"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				// The buff is created from parameters 1 to 4 of the command, with a fixed 100 as
				// its second argument.
				role.addBuff(Buff.create(
									Integer.parseInt(params[1]),
									100,
									Integer.parseInt(params[2]),
									Integer.parseInt(params[3]),
									Integer.parseInt(params[4])));
			}
			return true;
		} //addBuff
		else if (key.equals("cleanBuff"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				role.removeBuff(Integer.parseInt(params[1]));
			}
			else
			{
				System.out.println(
					"<<run Event error! key=cleanBuff role id=" +
					params[0]);
			}
			return true;
		}
		else if (key.equals("setCharacter"))
		{
			GameMain.playerId = Integer.parseInt(params[0]);
			return true;
		}
		else if (key.equals("dropItem"))
		{
			world.spawnItem(
				Integer.parseInt(params[0]),
				Integer.parseInt(params[3]),
				Integer.parseInt(params[4]),
				Integer.parseInt(params[1]),
				Integer.parseInt(params[2]),
				Integer.parseInt(params[5]));
			return true;
		} //dropItem
		else if (key.equals("dropItem"))
		{
			world.spawnItem(
				Integer.parseInt(params[0]),
				Integer.parseInt(params[3]),
				Integer.parseInt(params[4]),
				Integer.parseInt(params[1]),
				Integer.parseInt(params[2]),
				Integer.parseInt(params[5]));
			return true;
		} //dropItem
		else if (key.equals("hideItem"))
		{
			world.setItemVisible(
				Integer.parseInt(params[0]),
				(params[1].equals("true") ? true : false));
		} //hideItem
		else if (key.equals("setAbility"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role != null)
			{
				int value = Integer.parseInt(params[2]);
				// Stat index 0 to 9 chooses crit, dodge, max MP, max HP, HP, MP, defence, attack,
				// jump speed or fall speed; other indices do nothing.
				switch (Integer.parseInt(params[1]))
				{
					case 0:
					{
						role.stats.setCritBase(value);
					}
					break;
					case 1:
					{
						role.stats.setDodgeBase(value);
					}
					break;
					case 2:
					{
						role.stats.setMaxMp(value);
					}
					break;
					case 3:
					{
						role.stats.setMaxHp(value);
					}
					break;
					case 4:
					{
						role.stats.setHp(value);
					}
					break;
					case 5:
					{
						role.stats.setMp(value);
					}
					break;
					case 6:
					{
						role.stats.setDefendBase(value);
					}
					break;
					case 7:
					{
						role.stats.setActBase(value);
					}
					break;
					case 8:
					{
						role.jumpSpeed = value;
					}
					break;
					case 9:
					{
						role.fallSpeed = value;
					}
					break;
				}
			}
			return true;
		}
		else if (key.equals("jump"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role == null)
			{
				return true;
			}
			else
			{
				// Jump direction 0 is straight up, 1 is left at the role's move speed and 2 is
				// right; the vertical speed is the role's jumpSpeed.
				switch (Integer.parseInt(params[1]))
				{
					case 0:
					{
						role.setVelocity(0, role.jumpSpeed);
					}
					break;
					case 1:
					{
						role.setVelocity( -role.moveSpeed, role.jumpSpeed);
					}
					break;
					case 2:
					{
						role.setVelocity(role.moveSpeed, role.jumpSpeed);
					}
					break;
				}
			}
			// Only the current script waits for the landing; a jump started from another script,
			// or in sync mode, does not register the runner.
			if (currentScript != null && currentScript.id ==
				event.id)
			{
				if (syncing)
					return true;
				role.actionListener = this;
				dirty = true;
				setState(EVENT_DELAY);
				roleActions.addElement(role);
				return false;
			}
			else
				return false;
		}
		else if (key.equals("act"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role == null)
			{
				return true;
			}
			else
			{
				role.setFacing(Byte.parseByte(params[1]));
				role.startAct();
				if (currentScript != null && currentScript.id ==
					event.id)
				{
					if (syncing)
						return true;
					setState(EVENT_DELAY);
					roleActions.addElement(role);
					role.actionListener = this;
					return false;
				}
				else
					return false;
			}
		}
		else if (key.equals("skill"))
		{
			ActionRole role = findRole(Integer.parseInt(params[0]), event);
			if (role == null)
			{
				return true;
			}
			else
			{
				// A skill that cannot be used is logged and the script goes on.
				if (role.tryUseSkill(Integer.parseInt(params[1])))
				{
					if (syncing)
						return true;
					else if (currentScript != null && currentScript.id ==
							 event.id)
					{
						role.actionListener = this;
						setState(EVENT_DELAY);
						roleActions.addElement(role);
						return false;
					}
					else
						return false;
				}
				else
					System.out.println("skill error id=" + Integer.parseInt(params[1]));
			}
			return true;
		}
		else if (key.equals("wordMap"))
		{
			// Sets the world state and the selected map from the parameter, then ends the script.
			world.setState( (byte)4);
			world.setSelectedMap(Integer.parseInt(params[0]));
			stopped = true;
			return false;
		}
		else if (key.equals("house"))
		{
			GameEngine.enterMapDefault();
			stopped = true;
			return false;
		}
		else if (key.equals("openStage"))
		{
			GameMain.setFlag(Integer.parseInt(params[0]),true);
		}
		else if (key.equals("initImg"))
		{
			loadMapImage(params[0]);
		}
		else if (key.equals("endImg"))
		{
			removeImage();
		}
		else if (key.equals("drawImg"))
		{
			// Shows the image at the horizontal centre; the parameter is y, or -1 to centre it
			// vertically.
			showImage(params[0], 0, Integer.parseInt(params[1]));
		}
		else if (key.equals("drawImg"))
		{
			showImage(params[0], 0, Integer.parseInt(params[1]));
		}
		else if (key.equals("textBox"))
		{
			// The text is split at & before it reaches the talk box, and the script then waits in
			// the delay state.
			showTalk(params[0],
					 Integer.parseInt(params[1]),
					 Integer.parseInt(params[2]));
			setState(EVENT_DELAY);
			return false;
		}
		else if (key.equals("blankMap"))
		{
			world.camera.backdropOnly=params[0].equals("true");
		}
		else if (key.equals("setSkip"))
		{
			skipping = true;
		}
		else if (key.equals("controlKey"))
		{
			return false;
		}
		else if (key.equals("talk")) //运行对话
		{
			dirty = true;
			setState(EVENT_DELAY);
			// Arguments to setTalk are the first, third and second parameters; onTalkEnd resumes
			// unless a control key is pending.
			world.game.setTalk(this,
						   params[0],
						   params[2],
						   params[1]
						   );
			return false;
		}
		else if (key.equals("walk")) //行走
		{
			dirty = true;
			// params[2] becomes x and params[1] becomes y; update resumes when the walk is done.
			setRoleWalk(
				Integer.parseInt(params[0]),

				Integer.parseInt(params[2]),
				Integer.parseInt(params[1]),
				event);
			setState(EVENT_ROLEWALK);
			return false;
		} //walk
		else if (key.equals("drawImg") || key.equals("delImg")
				 || key.equals("changeLevel"))
		{
			// 这些指令不做处理
		}
		else if (key.equals("moveWin"))
		{
			// Parameters are direction, speed and target coordinate, as used by stepWindowMove.
			setWindowMove(Integer.parseInt(params[0]),
						   Integer.parseInt(params[1]),
						   Integer.parseInt(params[2]));
			return false;
		}
		else if (key.equals("backMenu"))
		{
			// Hands a game event to the screen and ends the script.
			GameScreen.handleGameEvent(1);
			stopped = true;
			return false;
		}
		else if (key.equals("else"))
		{
			// Reached only after a command of the true branch waited: the else branch is skipped.
			while (!event.getKey().equals("endIf"))
			{
				event.advance(1);
			}
		}
		else if (key.equals("playSprite") || key.equals("endSprite"))
		{
			// 这些指令不做处理
		}
		else
		{
			System.out.println("error key " + key);
		}
		return true;
	}

	/**
	 * Executes commands of the current script until one must wait, the script stops or it runs
	 * out. On a wait the index moves past the waiting command, and the state becomes delay if the
	 * command set none. When the script ends or stops, a pending nextEvent is started through the
	 * world's runner and set running.
	 */
	private final void runEvents()
	{
		if (currentScript == null)
		{
			return;
		}
		if (currentScript.hasNext())
		{
			do
			{
				// 指令需要等待时暂停逐条执行
				if (!runRoot(currentScript) && !syncing)
				{
					if (state == EVENT_RUNNING)
					{
						setState(EVENT_DELAY);
					}
					if (stopped)
					{
						endCurrScript();
						if (nextEvent != -1)
						{
							System.out.println("runEvent " + nextEvent);
							world.hud.startScript(world.hud.findScript(nextEvent));
							nextEvent = -1;
							world.hud.setState(EVENT_RUNNING);
						}
						return;
					}
					// Advancing now means the waiting command is not executed again when running
					// resumes.
					currentScript.advance(1);
					return;
				}
				currentScript.advance(1);
			}
			while (currentScript.hasNext());
			endCurrScript();
			if (nextEvent != -1)
			{
				world.hud.startScript(world.hud.findScript(nextEvent));
				nextEvent = -1;
				world.hud.setState(EVENT_RUNNING);
			}
			return;
		}
		System.out.println("runRoot end");
		endCurrScript();
	}

	/**
	 * Reads the scene scripts. The stream holds a signed byte count, then for each script a short
	 * id, two strings that are read and dropped, a start-type byte, a repeatable flag and a short
	 * command count. Each command has its key, a byte parameter count and its parameters, and a
	 * byte init count follows the commands. A count of 0, or one above 127 read as negative, loads
	 * nothing. Scripts with start type 0 are offered as current at once, so the last ready one is
	 * kept.
	 */
	public static final void load(DataInputStream inObj,GameEngine world,ScriptRunner controller)
	{
		try
		{
			byte scriptNum  = inObj.readByte(); //读取脚本数量
			if (scriptNum > 0)
			{
				controller.scripts = new Script[scriptNum]; //新建脚本列表
				for (int i = 0; i < scriptNum; i++)
				{
					Script script=new Script(world);
					script.id = inObj.readShort();
					// 跳过两个不使用的字符串
					inObj.readUTF();
					inObj.readUTF();
					script.startType = inObj.readByte();
					script.repeatable  = inObj.readBoolean();
					short commandCount = inObj.readShort();

					String keys[] =
												 null;
					String params[][] =
												null;
					if (commandCount > 0)
					{
						keys = new String[commandCount];
						params = new String[commandCount][];
						for (int j = 0; j < commandCount; j++)
						{
							keys[j] = inObj.readUTF();

							byte paramCount = inObj.readByte();
							// Commands without parameters keep a null entry in params.
							if (paramCount > 0)
							{
								params[j] = new String[paramCount];
								for (int k = 0; k < paramCount; k++)
								{
									params[j][k] = inObj.readUTF();
								}
							}
						}
					}
					script.initCount = inObj.readByte();
					script.setCommands(keys, params);
					controller.scripts[i] = script;

					if (script.startType == 0)
						controller.setCurrentScript(script);
				}
			}
		}
		catch (IOException ioe)
		{
			// On a read error the scripts read so far stay in place and the rest of the array is
			// null, which findScript skips.
			ioe.printStackTrace();
		}
	} //load

	/**
	 * Drops scripts, cached objects, effects and the world reference; after this, runRoot stops
	 * any script because world is null.
	 */
	public final void release()
	{
		if (scripts != null)
		{
			for (int i = 0; i < scripts.length; i++)
			{
				scripts[i] = null;
			}
			scripts = null;
		}
		if (objects != null)
		{
			objects.clear();
			objects = null;
		}
		if (effects != null)
		{
			effects.removeAllElements();
			effects = null;
		}

		world = null;
		windowMove = null;
		mapImage = null;
	}

	/**
	 * Opens the talk box with the text split at & and marks it shown, so draw paints it each frame
	 * until hideTalk closes it.
	 */
	private void showTalk(String desc, int charType, int charId)
	{
		if (talkBox == null)
		{
			talkBox = new TalkBox();
		}

		talkBox.open(10,
				  charType,
				  300,
				  charId,
				  ImageLoader.split( (desc), "&" ),
				  WrappedText.getCellWidth(),
			3)
			;
		talkBox.setAnimation(8,
									0,
									16777215, false);
		talkShowing = true;
} //showTalk

	private final void drawTalk(Graphics g)
	{
		talkBox.draw(g);
	} //drawTalk


	private final void hideTalk()
	{
		talkShowing = false;
		talkBox.close();
	}

	/**
	 * Places the effect at screen coordinates turned into world ones by adding the camera
	 * position, e.g. (10, 20) with the camera at (300, 0) lands at (310, 20). It also starts a
	 * timed wait of delayTime ms. With 0 it returns true, and the effect remains until a later
	 * timed wait ends.
	 */
	private final boolean addEffect(int effectId, int x, int y,int delayTime)
	{
		Effect effect = new Effect(world,
			(EffectDef)GameMain.mapLoader.loadDefinition(effectId, 4)
			);
		effect.setPosition(
			x + world.camera.cameraX,
			y + world.camera.cameraY);
		effect.setLayer(3);
		world.addEffect(effect, true);
		startTime = GameClock.getTicks();
		this.delayTime = (delayTime);
		delayPos = null;
		if (effects==null)
			effects=new Vector();
		effects.addElement(effect);
		if (this.delayTime > 0)
		{
			dirty = true;
			setState(EVENT_DELAY);
			return false;
		}
		return true;
	} //addEffect

	/**
	 * Hides the image, drops it from the cache and asks for garbage collection to free the memory.
	 */
	public final void removeImage()
	{
		imageShown = false;
		mapImage=null;
		objects.remove(imageName);
		imageName=null;
		System.gc();
	}

	/**
	 * Uses a cached image from objects when present, else loads /res/map/<id>.png. The image is
	 * always centred horizontally on a 320-wide screen, and a y of -1 centres it on a 240-high
	 * one.
	 */
	public final void showImage(String id, int x, int y)
	{
		imageShown = true;
		mapImage=null;
		if (objects!=null)
			mapImage=(Image)objects.get(id);
		imageName=id;
		if (mapImage==null)
			mapImage=ImageLoader.loadImage("/res/map/" + id + ".png");
		imageX = (320 - mapImage.getWidth()) >> 1;
		if (y==-1)
			imageY = (240 - mapImage.getHeight()) >> 1;
		else
			imageY = y;
	}

	/**
	 * Loads a sprite into the world from <filename>.sprite and <id>.png without keeping a
	 * reference here.
	 */
	private final void loadSprite(String id, String filename)
	{
		world.loadSprite(
			filename + ".sprite",
			id + ".png",
			true
			);
	} //loadSprite

	/**
	 * Wraps a loaded sprite in a frame and a movable object stored under name. Commands that look
	 * objects up by number use the number's text, so name must match it.
	 */
	private final void addSpriteObject(String id, String filename, String name)
	{
		if (objects == null)
		{
			objects = new Hashtable();
		}
		Sprite sprite = world.loadSprite(
									   filename + ".sprite",
									   id + ".png",
									   false
									   );
		Frame frame = new Frame();
		frame.setSprite(sprite, 0);
		MovableObject fly = new MovableObject(frame, world);
		objects.put(name, fly);
	} //addSpriteObject

	/**
	 * Caches an image, so a later drawImg with the same name does not load it again.
	 */
	public final void loadMapImage(String name)
	{
		if (objects==null)
			objects=new Hashtable();
 		objects.put(name,ImageLoader.loadImage("/res/map/"+name+".png"));
	}

	/**
	 * Repeatable scripts are rewound; others are marked finished, so isReady refuses them if their
	 * id is negative.
	 */
	private final void endCurrScript()
	{
		if (currentScript == null)
		{
			return;
		}
		System.out.println("end endCurrEvent id=" + currentScript.id);
		if (currentScript.repeatable)
		{
			currentScript.rewind();
		}
		else
			currentScript.finished=true;
		//有序事件执行完后推进到下一个
		if (currentScript.id > 0)
		{
			// For example, ending script 3 with eventId 3 makes it 4, so script 4 becomes ready.
			eventId++;
		}
		setCurrentScript(null);
		dirty = false;
	}

	/**
	 * Any return to running also ends skip mode.
	 */
	public final void setState(byte state)
	{
		this.state = state;
		if (this.state == EVENT_RUNNING)
		{
			skipping = false;
		}
	}

	/**
	 * Resumes after a talk unless a control key is still pending, in which case onKey resumes on
	 * that key.
	 */
	public final void onTalkEnd()
	{
		if (conKey == 0)
		{
			setState(EVENT_RUNNING);
		}
	}

	/**
	 * Makes the script current if allowed, stops the player, runs its init commands and sets it
	 * running.
	 */
	public final void startScript(Script event)
	{
		if (setCurrentScript(event))
		{
			if (world.player!=null)
				world.player.stopMoving();
			dirty = true;
			finishScript();
		}
	}


	/**
	 * Refuses a script with the same id as the current one, or one that isReady rejects, by
	 * returning false. Null clears the current script, enters the delay state and shows the face
	 * display. A new script is rewound and its stop flag cleared.
	 */
	public final boolean setCurrentScript(Script next)
	{
		if (next != null && currentScript != null &&
			next.id == currentScript.id)
		{
			return false;
		}
		if (next != null && !isReady(next))
		{
			return false;
		}
				currentScript = next;
		skipping = false;
		if (next == null)
		{
			setState(EVENT_DELAY);
			if (world!=null)
				world.showFace();
		}
		else
		{
			stopped=false;
			next.rewind();
		}
		return true;
	}

	/**
	 * Init commands run only when initCount is positive; the face display is hidden while the
	 * script runs.
	 */
	public final void finishScript()
	{
		if (currentScript == null)
		{
			return;
		}
		if (currentScript.initCount > 0)
		{
			dealInitRoot(currentScript);
		}
		setState(EVENT_RUNNING);
		world.hideFace();
	}

	/**
	 * Called when a role's jump, act or skill ends. The script resumes only when the last awaited
	 * role has finished, and a listed role stops reporting to this runner.
	 */
	private final void removeRoleAction(ActionRole role)
	{
		if (roleActions.removeElement(role))
		{
			if (roleActions.size() == 0)
				setState(EVENT_RUNNING);
			role.actionListener = null;
		}
	}

	public final void onJumpEnd(ActionRole role)
	{
		System.out.println("endJump" + role);
		removeRoleAction(role);
	}

	public final void onActEnd(ActionRole role)
	{
		System.out.println("endAct" + role);
		removeRoleAction(role);
	}

	public final void onSkillEnd(ActionRole role)
	{
		System.out.println("endSkillAct" + role);
		removeRoleAction(role);
	}

	/**
	 * Set by onItemSelected, so the next dialog result just resumes the script.
	 */
	private boolean tipPending;
	/**
	 * Set by onItemChanged, so the next dialog result returns to the default map.
	 */
	private boolean otherTipPending;
	/**
	 * The two pending flags are checked first; otherwise the result is a tip command's answer,
	 * kept in tipValue, and the UI lock is released.
	 */
	public final void onDialogResult(int ret, byte actionID)
	{
		if (tipPending)
		{
			tipPending=false;
			setState(EVENT_RUNNING);
		}
		else if (otherTipPending)
		{
			otherTipPending=false;
			GameEngine.enterMapDefault();
		}
		else
		{
			System.out.println("endTip" + ret);
			tipValue = ret;
			GameEngine.isUiLocked=false;
			setState(EVENT_RUNNING);
		}
	}

	/**
	 * Completion callback: null simply resumes, and an object is removed from eventSprites before
	 * resuming. Any single completion resumes, even while other sprites remain listed.
	 */
	public final void handleMessage(Object actionObject)
	{
		System.out.println("endCurrSteop" + actionObject);
		if (actionObject==null){
			setState(EVENT_RUNNING);
			return;
		}
		if (eventSprites!=null&&eventSprites.size()>0){
			eventSprites.removeElement(actionObject);
		}
		System.out.println("endCurrSteop eventSpriteObject.size()=" +
						   eventSprites.size());
		setState(EVENT_RUNNING);
	}
	/**
	 * State values: running executes commands, delay waits for a timer or callback, and window
	 * move and role walk are polled by update.
	 */
	private static final byte EVENT_DELAY=2;
	private static final byte EVENT_RUNNING=1;
    private static final byte EVENT_ROLEWALK=4;
	protected static final byte EVENT_WINDOWMOVE = 3;

	/**
	 * Shows the activation-success dialog and marks it, so its result only resumes the script.
	 */
	public void onItemSelected(int index) {
     	tipPending=true;
    	GameScreen.showDialog(this,
    						  GameTexts.activateSuccess,
    						  (byte)0);
   }

  /**
   * Shows the needs-activation dialog and marks it, so its result sends the player to the default
   * map.
   */
  public void onItemChanged(int index) {
	otherTipPending=true;
	GameScreen.showDialog(this,
						  GameTexts.needActivate,
						  (byte)0);
  }

	/**
	 * Resets shared state: ordered scripts start at eventId 1, and findOperator relies on the
	 * order of operators.
	 */
	public static void initStatics()
	{
		ScriptRunner.eventId = 1;
		ScriptRunner.operators = new String[] {
	   "=",
	   ">=",
	   ">",
	   "<=",
	   "<",
	   "!="
		};
		String[][] blockPairs =
				new String[][] {
				{
				"init", "endInit"},
		{
		"syn", "endSyn"},
		{
		"while", "endWhile"},
		{
		"table2", "endTable2"},
		{
		"table1", "endTable1"}
		};
		savedFaily = -1;
	}

	/**
	 * Clears shared state: with eventId 0 no ordered script can run, and operators must be rebuilt
	 * by initStatics before any condition is checked.
	 */
	public static void clears()
	{
		ScriptRunner.eventId = 0;
		skipButtons = null;
		operators = null;
		savedFaily = 0;
	}
}
