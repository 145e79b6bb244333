/*
 * A single-column list menu drawn over a panel or a tiled background, with GameCanvas.state
 * choosing row spacing, label colours, positions and extra frame art. The constructor sets the
 * geometry and calls resetCursor, which makes this menu the static activeMenu, centres it
 * horizontally and marks it shown. draw renders the rows visible from firstRow and outlines the
 * selected item in yellow. handleKey moves the selection and scroll window and passes the select
 * key to gameScreen.onMenuSelected. update scrolls the list by itself while keepOpen is set.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {
    public String[]items;
    private int visibleRows;
    private int selectedIndex = -1;
    public int itemSpacingY;
    private int renderXPixel;
    private int renderYPixel;
    private int itemCount;
    private int columns;
    private int columnWidth;
    /**
     * Index of the top visible row; draw shows visibleRows rows starting here.
     */
    private int firstRow;
    private int rowCount;
    public boolean showArrows = true;
    public boolean showFrame = true;
    /**
     * When true, draw clips labels to the inside of the frame and update scrolls the list
     * automatically.
     */
    public boolean keepOpen;
    /**
     * When non-null, each line is drawn above the items, and draw pushes the items down 16 pixels
     * per line plus 2.
     */
    private String[] description = null;
    /**
     * While true, every setActive call re-centres the menu horizontally.
     */
    private boolean mainMenu = true;
    private int offsetY;
    /**
     * Pixel scroll within the current top row, from 0 up to itemSpacingY, subtracted from each
     * label's y.
     */
    private int renderYOffset;
    /**
     * The menu that most recently called resetCursor.
     */
    private static Menu activeMenu;
	/**
	 * A value of 1 centres each label within the column width.
	 */
	public byte align;
	int textColor = 0x727272;
	private boolean shown;
	private int spacingPixel = 2;
	/**
	 * Set to -3 by layout 1 in draw and used only for state-14 labels; otherwise it stays 0.
	 */
	private int offsetX;

    /**
     * labels holds the item labels, x and y give the top-left position, rows is the number of
     * visible rows and columnWidth is the column width.
     */
    public Menu(String unusedText,String labels[],int x,int y,int rows,int unused,int columnWidth)
    {
        items = labels;
        if(items == null)
            itemCount = 0;
        else
            itemCount = items.length;
        
        renderXPixel = x;
        renderYPixel = y;
        visibleRows = rows;
        columns = 1;
        // State 101 uses 30-pixel rows; every other state uses 23.
        if(GameCanvas.state==101) {
        	itemSpacingY = 30;
        }else {
        	itemSpacingY = 23;
        }
        
        // Rounds up: with 7 items and 1 per row there are 7 rows. Since only one column is ever
        // used, rowCount equals the item count.
        rowCount = itemCount / columns;
        if(rowCount * columns < itemCount)
            rowCount++;
        
        this.columnWidth = columnWidth;
        
        this.firstRow = 0;
        this.selectedIndex = 0;
        this.resetCursor();
    }
    public final void centerHorizontally()
    {
        // Example: a 240-pixel screen and a 100-pixel column give width 108, so x becomes (240 -
        // 108) / 2 = 66.
        renderXPixel = (GameCanvas.screenWidth - width()) / 2;
    }
    public final void centerVertically()
    {
        // Example: 4 rows of 23 pixels and no description give height 108, so on a 320-pixel
        // screen y becomes 106.
        renderYPixel = (GameCanvas.screenHeight - height()) / 2;
    }
    private int width()
    {
    	return columnWidth * columns + 8;
    }
    /**
     * Description lines add 26 pixels each in state 101 and 16 otherwise, plus a fixed 16 pixels
     * of padding.
     */
    private int height()
    {
        int i = 0;
        if(description != null)
        	if(GameCanvas.state==101)
        		i = 26*description.length;
        	else
        		i = 16*description.length;
        return itemSpacingY * visibleRows + i + 16;
    }
    

    
    public final void resetCursor()
    {
    	activeMenu = this;
        setActive(true);
    }
    public final void setActive(boolean flag)
    {
        if(mainMenu)
            centerHorizontally();
        shown = true;
    }
    public final void draw(Graphics g)
    {
        // Nothing is drawn until setActive has been called.
        if(!shown)
            return;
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
                // An empty or zero-row menu gets 6 pixels of top padding instead of 8.
                if(visibleRows == 0 || columns == 0 || items == null )
                    paddingTop = 6;
                
        // States 104 and 101 skip the panel and instead tile mapBackground four times, 30 pixels
        // apart. It is centred horizontally as a 110-pixel-wide image and shifted by
        // BaseCanvas.offsetTop and offsetY.
        if(GameCanvas.state!=104 && GameCanvas.state!=101)
        	GameCanvas.drawPanel(g, (renderXPixel - 1), (renderYPixel - 1), columnWidth * columns + 14, itemSpacingY * visibleRows + paddingTop + labelYOffset + 8, false);
        else {
        		for(int i = 0 ; i<4 ; i++) {
        			g.drawImage(GameCanvas.mapBackground, (GameCanvas.screenWidth - 110) / 2, ((GameCanvas.screenHeight - 224) / 2) + i*30+42 - BaseCanvas.offsetTop + BaseCanvas.offsetY, Graphics.TOP | Graphics.LEFT);
        		}		
        }
        }
        if(description != null)
        {
            // Each line is drawn twice, first in black one pixel lower and then in textColor,
            // which gives a drop shadow.
            for(int i = 0; i < description.length; i++){
            	g.setColor(0);
            	
            	g.drawString(description[i], (renderXPixel + 8),((renderYPixel + ((i << 4)) + 5)),  Graphics.TOP | Graphics.LEFT);
                g.setColor(textColor);
            	g.drawString(description[i], (renderXPixel + 8),((renderYPixel + ((i << 4)) + 4)),  Graphics.TOP | Graphics.LEFT);
            }
        }
        // Keeps scrolling labels inside the frame by clipping 3 pixels in from every edge of
        // width() by height().
        if(keepOpen)
            g.setClip(renderXPixel + 3,renderYPixel + 3, width() - 6,height() - 6);
        int padX;
        int padY;
        // Layout 1 shifts cells 3 right and 2 down. cellX already includes padX and the label
        // positions add it again, so labels in that layout move 6 pixels right.
        switch(BaseCanvas.layoutType)
        {
        case 1:
            padX = 3;
            padY = 2;
            offsetX = -3;
            break;
        default:
            padX = 0;
            padY = 0;
            break;
        }
        // Draws only the visible rows starting at firstRow. The item index is checked against
        // the item count because the last row can be partly empty.
        for(int row = firstRow; row < firstRow + visibleRows ; row++)
        {
            for(int column = 0; column < columns; column++)
            {
                int cellX = (renderXPixel + (columnWidth * column)) + padX;
                int cellY = (renderYPixel + (itemSpacingY * (row - firstRow))) + padY;
                int index = (row * columns) + column;
                if(items != null)
                {
                	
                    int centerOffset = 0;
                    g.setColor(0xFFFFFF);
                    // Example: a 100-pixel column and a 40-pixel label give (100 - 40) / 2 - 5 =
                    // 25.
                    if(align == 1 && index < items.length)
                        centerOffset = (columnWidth * columns - GameCanvas.stringWidth(items[index], GameCanvas.smallFont)) / 2-5;
                    if(index < items.length)
                    {
                		// State 104 draws white outlined labels, raised by BaseCanvas.offsetY and
                		// 9 pixels. Other states use plain strings at a left-margin-adjusted y.
                		if(GameCanvas.state==104) {
                			GameCanvas.drawOutlinedString(g, items[index], cellX + padX + centerOffset+3, cellY + labelYOffset - renderYOffset - BaseCanvas.offsetY - 9 + padY, 0, 0xFFFFFF);
                		}else {
	                		// These states draw labels in black; every other state keeps white.
	                		if(GameCanvas.state==41 || GameCanvas.state==51||GameCanvas.state==48||GameCanvas.state==49||GameCanvas.state==18||GameCanvas.state==14)
	                			g.setColor(0);
	                		
	                		if(GameCanvas.state==14)
	                			g.drawString(items[index], cellX + padX +9+ centerOffset+1-2+offsetX, cellY + labelYOffset - renderYOffset + 12 - BaseCanvas.offsetLeft, Graphics.TOP | Graphics.LEFT);
	                		else
	                			g.drawString(items[index], cellX + padX +9+ centerOffset+1-2, cellY + labelYOffset - renderYOffset + 12 - BaseCanvas.offsetLeft, Graphics.TOP | Graphics.LEFT);
	                		// State 14 draws a top border for each row it labels. It tiles
	                		// frameTiles[1] across the panel under a clip, and width / tileWidth +
	                		// 1 tiles make sure the strip covers the full width while the clip
	                		// trims the overshoot. It then adds the end caps frameTiles[0] and
	                		// frameTiles[2].
	                		if(GameCanvas.state==14) {
	                            g.setClip((renderXPixel - 1)-3, renderYPixel - 1, columnWidth * columns + 14-4, itemSpacingY * visibleRows + 8 + labelYOffset + 8);
	            			for(int i=0 ;i< (columnWidth * columns + 14)/GameCanvas.frameTiles[1].getWidth()+1; i++) {
	            			GameCanvas.drawImage(g,GameCanvas.frameTiles[1],(renderXPixel - 1)+GameCanvas.frameTiles[1].getWidth()*i+4,renderYPixel - 1);
	            			}
	            			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	            			GameCanvas.drawImage(g,GameCanvas.frameTiles[0],(renderXPixel - 1),renderYPixel - 1);
	            			GameCanvas.drawImage(g,GameCanvas.frameTiles[2],(renderXPixel - 1)+columnWidth * columns + 14 - GameCanvas.frameTiles[2].getWidth(),renderYPixel - 1);
	            		}
                		}
	                    
                    }
                    // The selected label is drawn again as a yellow outline one pixel higher than
                    // the plain label. State 14 shows no highlight.
                    if(selectedIndex == index )
                    {
                        if(align == 1 && index < items.length)
                            centerOffset = (columnWidth * columns - GameCanvas.stringWidth(items[index], GameCanvas.smallFont)) / 2-5;
                        if(index < items.length)
                        {
                        	if(GameCanvas.state==104) {
                        		GameCanvas.drawOutlinedString(g, items[index], cellX + padX + centerOffset+3, cellY + labelYOffset - renderYOffset - BaseCanvas.offsetY - 9 + padY, 0, 0xFFFF00);
                        	}else if(GameCanvas.state!=14){
                        			GameCanvas.drawOutlinedString(g, items[index], cellX + padX +9+ centerOffset+1-2, cellY + labelYOffset - renderYOffset + 11 - BaseCanvas.offsetLeft, 0, 0xFFFF00);
                    		}
                        }
                    }
                }
            }
        }

        // Restores the full-screen clip so that later drawing is not cut by the frame clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
    }

    /**
     * Returns -1 for an empty menu or an out-of-range selection.
     */
    public final int getSelectedIndex()
    {
        if(itemCount > 0 && selectedIndex < itemCount)
            return selectedIndex;
        else
            return -1;
    }
    
    public final void handleKey(int keyCode)
    {
        if(!showArrows)
            return;
        // The select key reports the current index to gameScreen before the navigation switch
        // runs.
        if(GameCanvas.isSelectKey(keyCode))
        {
            if(getSelectedIndex() >= 0 || getSelectedIndex() < itemCount)
            {
                MainMidlet.gameScreen.onMenuSelected(this, getSelectedIndex());
            }
        }
        switch(keyCode)
        {
        default:
            break;

        case -4:
        case 54: // '6'
            // Left and right move the selection only when there is more than one column. At the
            // last cell, right wraps back to the first.
            if(columns > 1)
            {
                if(selectedIndex < (rowCount * columns) - 1)
                {
                    selectedIndex++;
                    return;
                }
                selectedIndex = 0;
                firstRow = 0;
            }
            break;

        case -3:
        case 52: // '4'
            if(columns > 1)
            {
                if(selectedIndex >= 1)
                {
                    selectedIndex--;
                    return;
                }
                selectedIndex = itemCount - 1;
                firstRow = rowCount - visibleRows;
                return;
            }
            break;

        case -2:
        case 56: // '8'
            // Down scrolls the window when rows remain below it and the selection sits at or past
            // the middle, then advances, wrapping to the top. Example: 7 rows with 4 visible,
            // firstRow 0 and selection 2 gives firstRow 1 and selection 3.
            if(rowCount > 1)
            {
                if(rowCount - firstRow > visibleRows && selectedIndex / columns - firstRow >= visibleRows / 2)
                    firstRow++;
                if(selectedIndex < (rowCount - 1) * columns)
                {
                    selectedIndex += columns;
                    return;
                }
                selectedIndex = 0;
                firstRow = 0;
                return;
            }
            break;

        case -1:
        case 50: // '2'
            if(rowCount > 1)
            {
                // Up mirrors down. From the first row it wraps to the last row and sets firstRow
                // so that row shows: 7 rows with 4 visible gives firstRow 3. When all rows fit,
                // firstRow becomes rowCount minus the item count, which is 0 for one column.
                if(firstRow > 0 && selectedIndex / columns - firstRow <= visibleRows / 2)
                    firstRow--;
                if(selectedIndex >= columns)
                {
                    selectedIndex -= columns;
                    return;
                }
                selectedIndex = rowCount - 1;
                if(visibleRows > rowCount)
                {
                    firstRow = rowCount - items.length;
                    return;
                }
                firstRow = rowCount - visibleRows;
                return;
            }
            break;
        }
    }
    public final void update()
    {
        // Scrolls 2 pixels per call and moves to the next row once a full row height has passed:
        // 23-pixel rows take 12 calls. It stops when the last row is visible.
        if(keepOpen && firstRow < rowCount - visibleRows)
        {
            renderYOffset+=2;
            if(renderYOffset >= itemSpacingY)
            {
                renderYOffset = 0;
                firstRow++;
            }
        }
    }
}
