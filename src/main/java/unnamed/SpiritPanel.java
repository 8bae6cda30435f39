/*
 * Shows one spirit slot whose numeric state picks its animation and behaviour: 0 when the slot is
 * not unlocked, 1 once GameMain.unlocks records it, and 2 while unlocking. In state 2, frame
 * events lay out the spirits markers. When the action ends, the unlock is stored and the state
 * moves to 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpiritPanel extends BasePanel implements Interactive
{
    private int state;
    public Marker spirits[];
    
    /**
     * index is one-based: index 1 reads GameMain.unlocks[0], while index 0 gives spiritIndex -1,
     * which never counts as unlocked and starts in state 0.
     */
    public SpiritPanel(GameCore gameMain, GameEngine gameCanvas, int index)
    {
        super(gameMain, gameCanvas);
        collidable = true;
        gravity = false;
        frame.parent = this;
        spiritIndex = index - 1;
        if(spiritIndex >= 0 && GameMain.unlocks[spiritIndex])
            setState(1);
        else setState(0);
    }
    
    public final void draw(Graphics g, int x, int y)
    {
        if(!hidden) frame.draw(g, x, y);
    }
    
    public final void onMoved() {}
    public final void onBlocked() {}
    public final void onLanded(boolean b) {}
    public final void onFalling(boolean b) {}
    
    /**
     * Ends state 2 by recording the unlock and moving to state 1; the unlock is not recorded when
     * spiritIndex is -1.
     */
    public final void onActionEnd()
    {
        if(state == 2)
        {
            if(spiritIndex >= 0) GameMain.unlocks[spiritIndex] = true;
            setState(1);
        }
    }
    
    public final void onFrameEvent(int mode, int x, int y)
    {
        // The spirits are laid out only in state 2, offset by this panel's position.
        if(state == 2) engine.layoutItems(spirits, x + getPosX(), y + getPosY());
    }
    
    public final boolean isIdle()
        { if(state == 0) return true; else return false; }
    
    /**
     * State numbers do not match animation numbers: state 1 plays animation 2 and state 2 plays
     * animation 1. Any other value is stored but leaves the animation unchanged.
     */
    public final void setState(int s)
    {
        state = s;
        switch(s)
        {
            case 0:
                setAnimation(0);
                break;
            
            case 1:
                setAnimation(2);
                break;
            
            case 2:
                setAnimation(1);
                break;
        }
    }
    
    public final void update()
    {
        
    }
    
    public int spiritIndex;
}
