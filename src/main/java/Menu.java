import javax.microedition.lcdui.Graphics;

public final class Menu {
    public String[]items;
    private int palleteYOffset;
    private int selectedIndex = -1;
    public int itemSpacingY;
    private int renderXPixel;
    private int renderYPixel;
    private int pageSize;
    private int itemSpacingX;
    private int offPositionX;
    private int firstIndex;
    private int pageCount;
    public boolean showArrows = true;
    public boolean showFrame = true;
    public boolean keepOpen;
    private String[] description = null;
    private boolean mainMenu = true;
    private int offsetY;
    private int renderYOffset;
    private static Menu activeMenu;
	public byte align;
	int textColor = 0x727272;
	private boolean renderLocked;
	private int spacingPixel = 2;
	private int offsetX;

    /**
     * s holds the item labels, i and j give the top-left position, k is the number of visible rows
     * and i1 is the column width. The width set before i1 is assigned is overwritten.
     */
    public Menu(String xString,String s[],int i,int j,int k,int l,int i1)
    {
        items = s;
        int i2;
        if(items == null)
            i2 = 0;
        else
            i2 = items.length;
        
        
        int i3 = 1;
        int palleteYSpacing = k;
        int renderYPalleteLambdaOffset = j;
        int renderXPalletteLambdaOffset = i;
        int xIndexPallete = i2;
        Menu di = this;
        
        di.renderXPixel = renderXPalletteLambdaOffset;
        di.renderYPixel = renderYPalleteLambdaOffset;
        di.palleteYOffset = palleteYSpacing;
        di.itemSpacingX = i3;
        di.offPositionX = 35;
        // State 101 uses taller 30-pixel rows; every other state uses 23.
        if(GameCanvas.state==101) {
        	di.itemSpacingY = 30;
        }else {
        	di.itemSpacingY = 23;
        }
        
        di.pageSize = xIndexPallete;
        // Rounds up: with 7 items and 1 per row there are 7 rows. Since only one column is ever
        // used, pageCount equals the item count.
        di.pageCount = xIndexPallete / di.itemSpacingX;
        if(di.pageCount * di.itemSpacingX < xIndexPallete)
            di.pageCount++;
        
        this.offPositionX = i1;
        
        this.firstIndex = 0;
        this.selectedIndex = 0;
        this.resetCursor();
    }
    public final void useMenuStyle()
    {
        renderXPixel = (GameCanvas.screenWidth - x2()) / 2;
    }
    public final void useGameStyle()
    {
        renderYPixel = (GameCanvas.screenHeight - y2()) / 2;
    }
    private int x2()
    {
    	// Width is the column width times the columns, plus 8 pixels of border; a 35-pixel column
    	// gives 43.
    	return offPositionX * itemSpacingX + 8;
    }
    private int y2()
    {
        int i = 0;
        if(description != null)
        	if(GameCanvas.state==101)
        		i = 26*description.length;
        	else
        		i = 16*description.length;
        // Height is the rows times the row spacing, plus the description lines, plus 16. Four rows
        // at 23 give 108.
        return itemSpacingY * palleteYOffset + i + 16;
    }
    

    
    public final void resetCursor()
    {
    	activeMenu = this;
        setActive(true);
    }
    public final void setActive(boolean flag)
    {
        // Centering happens on every show, so an x position passed to the constructor is replaced.
        if(mainMenu)
            useMenuStyle();
        renderLocked = true;
    }
    public final void draw(Graphics g)
    {
        // Nothing is drawn until setActive has been called.
        if(!renderLocked)
            return;
        // The counter wraps at 10000 so it cannot overflow.
        offsetY += 70;
        if(offsetY > 10000)
            offsetY = 0;
        int labelYOffset;
        if(description == null)
            labelYOffset = 0;
        else
            labelYOffset = (description.length << 4) + 2;
        if(showFrame)
        {
                int paddingTop = 8;
                if(palleteYOffset == 0 || itemSpacingX == 0 || items == null )
                    paddingTop = 6;
                
        if(GameCanvas.state!=104 && GameCanvas.state!=101)
        	GameCanvas.drawPanel(g, (renderXPixel - 1), (renderYPixel - 1), offPositionX * itemSpacingX + 14, itemSpacingY * palleteYOffset + paddingTop + labelYOffset + 8, false);
        else {
        		for(int i11 = 0 ; i11<4 ; i11++) {
        			g.drawImage(GameCanvas.mapBackground, (GameCanvas.screenWidth - 110) / 2, ((GameCanvas.screenHeight - 224) / 2) + i11*30+42 - BaseCanvas.offsetTop + BaseCanvas.offsetY, Graphics.TOP | Graphics.LEFT);
        		}		
        }
        }
        if(description != null)
        {
            for(int l1 = 0; l1 < description.length; l1++){
            	g.setColor(0);
            	
            	// Drawn twice, one pixel apart, in black and then in the label colour, which gives
            	// a drop shadow.
            	g.drawString(description[l1], (renderXPixel + 8),((renderYPixel + ((l1 << 4)) + 5)),  (0x14));
                g.setColor(textColor);
            	g.drawString(description[l1], (renderXPixel + 8),((renderYPixel + ((l1 << 4)) + 4)),  (0x14));
            }
        }
        if(keepOpen)
            g.setClip(renderXPixel + 3,renderYPixel + 3, x2() - 6,y2() - 6);
        int j2;
        int j6;
        switch(BaseCanvas.layoutType)
        {
        case 1:
            j2 = 3;
            j6 = 2;
            offsetX = -3;
            break;
        default:
            j2 = 0;
            j6 = 0;
            break;
        }
        // Draws only the visible rows starting at firstIndex. The item index is checked against
        // the item count because the last row can be partly empty.
        for(int i4 = firstIndex; i4 < firstIndex + palleteYOffset ; i4++)
        {
            for(int i5 = 0; i5 < itemSpacingX; i5++)
            {
                int k5 = (renderXPixel + (offPositionX * i5)) + j2;
                int l5 = (renderYPixel + (itemSpacingY * (i4 - firstIndex))) + j6;
                int l6 = (i4 * itemSpacingX) + i5;
                if(items != null)
                {
                	
                    int n5 = 0;
                    g.setColor(0xFFFFFF);
                    if(align == 1 && l6 < items.length)
                        n5 = (offPositionX * itemSpacingX - GameCanvas.stringWidth(items[l6], GameCanvas.smallFont)) / 2-5;
                    if(l6 < items.length)
                    {
                		if(GameCanvas.state==104) {
                			GameCanvas.drawOutlinedString(g, items[l6], k5 + j2 + n5+3, l5 + labelYOffset - renderYOffset - BaseCanvas.offsetY - 9 + j6, 0, 0xFFFFFF);
                		}else {
	                		if(GameCanvas.state==41 || GameCanvas.state==51||GameCanvas.state==48||GameCanvas.state==49||GameCanvas.state==18||GameCanvas.state==14)
	                			g.setColor(0);
	                		
	                		if(GameCanvas.state==14)
	                			g.drawString(items[l6], k5 + j2 +9+ n5+1-2+offsetX, l5 + labelYOffset - renderYOffset + 12 - BaseCanvas.offsetLeft, (0x4) | (0x10));
	                		else
	                			g.drawString(items[l6], k5 + j2 +9+ n5+1-2, l5 + labelYOffset - renderYOffset + 12 - BaseCanvas.offsetLeft, (0x4) | (0x10));
	                		if(GameCanvas.state==14) {
	                            // The top border strip is clipped to the panel width, and the clip
	                            // is reset before the corner pieces are drawn.
	                            g.setClip((renderXPixel - 1)-3, renderYPixel - 1, offPositionX * itemSpacingX + 14-4, itemSpacingY * palleteYOffset + 8 + labelYOffset + 8);
	            			for(int i66=0 ;i66< (offPositionX * itemSpacingX + 14)/GameCanvas.frameTiles[1].getWidth()+1; i66++) {
	            			GameCanvas.drawImage(g,GameCanvas.frameTiles[1],(renderXPixel - 1)+GameCanvas.frameTiles[1].getWidth()*i66+4,renderYPixel - 1);
	            			}
	            			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	            			GameCanvas.drawImage(g,GameCanvas.frameTiles[0],(renderXPixel - 1),renderYPixel - 1);
	            			GameCanvas.drawImage(g,GameCanvas.frameTiles[2],(renderXPixel - 1)+offPositionX * itemSpacingX + 14 - GameCanvas.frameTiles[2].getWidth(),renderYPixel - 1);
	            		}
                		}
	                    
                    }
                    // The selected item is drawn again over its label in yellow; state 14 gets no
                    // highlight.
                    if(selectedIndex == l6 )
                    {
                        if(align == 1 && l6 < items.length)
                            n5 = (offPositionX * itemSpacingX - GameCanvas.stringWidth(items[l6], GameCanvas.smallFont)) / 2-5;
                        if(l6 < items.length)
                        {
                        	if(GameCanvas.state==104) {
                        		GameCanvas.drawOutlinedString(g, items[l6], k5 + j2 + n5+3, l5 + labelYOffset - renderYOffset - BaseCanvas.offsetY - 9 + j6, 0, 0xFFFF00);
                        	}else if(GameCanvas.state!=14){
                        			GameCanvas.drawOutlinedString(g, items[l6], k5 + j2 +9+ n5+1-2, l5 + labelYOffset - renderYOffset + 11 - BaseCanvas.offsetLeft, 0, 0xFFFF00);
                    		}
                        }
                    }
                }
            }
        }

        // The full-screen clip is restored because the setClip calls above would otherwise limit
        // the caller's later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
    }

    public final int getSelectedIndex()
    {
        // Returns -1 for an empty menu or a selection past the end.
        if(pageSize > 0 && selectedIndex < pageSize)
            return selectedIndex;
        else
            return -1;
    }
    
    public final void handleKey(int keyCode)
    {
        if(!showArrows)
            return;
        if(GameCanvas.isSelectKey(keyCode))
        {
            // This condition is always true, so a select key is passed on even when the selection
            // is -1.
            if(getSelectedIndex() >= 0 || getSelectedIndex() < pageSize)
            {
                int curMenuIndex = getSelectedIndex();
                int _index = 0;
                MainMidlet.gameScreen.onMenuSelected(this, curMenuIndex);
            }
        }
        // The key codes match both the navigation keys (-1 to -4) and the number pad keys.
        switch(keyCode)
        {
        default:
            break;

        case -4:
        case 54: // '6'
            if(itemSpacingX > 1)
            {
                if(selectedIndex < (pageCount * itemSpacingX) - 1)
                {
                    selectedIndex++;
                    return;
                }
                selectedIndex = 0;
                firstIndex = 0;
            }
            break;

        case -3:
        case 52: // '4'
            if(itemSpacingX > 1)
            {
                if(selectedIndex >= 1)
                {
                    selectedIndex--;
                    return;
                }
                selectedIndex = pageSize - 1;
                firstIndex = pageCount - palleteYOffset;
                return;
            }
            break;

        case -2:
        case 56: // '8'
            if(pageCount > 1)
            {
                // Scrolls down once the selection passes the middle of the visible rows and more
                // rows lie below.
                if(pageCount - firstIndex > palleteYOffset && selectedIndex / itemSpacingX - firstIndex >= palleteYOffset / 2)
                    firstIndex++;
                if(selectedIndex < (pageCount - 1) * itemSpacingX)
                {
                    selectedIndex += itemSpacingX;
                    return;
                }
                selectedIndex = 0;
                firstIndex = 0;
                return;
            }
            break;

        case -1:
        case 50: // '2'
            if(pageCount > 1)
            {
                if(firstIndex > 0 && selectedIndex / itemSpacingX - firstIndex <= palleteYOffset / 2)
                    firstIndex--;
                if(selectedIndex >= itemSpacingX)
                {
                    selectedIndex -= itemSpacingX;
                    return;
                }
                // Moving up from the top wraps the selection to the last row.
                selectedIndex = pageCount - 1;
                if(palleteYOffset > pageCount)
                {
                    firstIndex = pageCount - items.length;
                    return;
                }
                firstIndex = pageCount - palleteYOffset;
                return;
            }
            break;
        }
    }
    public final void update()
    {
        // Scrolls up two pixels per call, and one whole row every time a full row height has
        // passed, until the last page shows.
        if(keepOpen && firstIndex < pageCount - palleteYOffset)
        {
            renderYOffset+=2;
            if(renderYOffset >= itemSpacingY)
            {
                renderYOffset = 0;
                firstIndex++;
            }
        }
    }
}
