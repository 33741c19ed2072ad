/*
 * Lays out a grid of View tiles inside a rectangle. Width and height are each split into row equal
 * parts, and tile i sits at column i%row and row i/row. The constructors differ in the tile count
 * and numbering: consecutive from start; from channel, with -1 past channelsNum; or one tile per
 * divide, filling a band centred vertically in a GLPanel.
 */
package bridavex.swiftconnection;

public class Visual {
    public static final String TAG = "__Visual__";
    protected int mWidth, mHeight;
    protected int mX, mY;
    protected View mViews[];

    Visual(int start, int size, int row, int x, int y, int w, int h){
        mWidth = w;
        mHeight = h;
        mX = x;
        mY = y;

        // Integer division drops remainders: w=1000 with row=3 gives gapW=333, leaving 1 pixel at
        // the right. row must be nonzero, and a size above row*row places tiles below the
        // rectangle.
        final int gapW = mWidth/row, gapH = mHeight/row;
        mViews = new View[size];
        for(int i=0; i < size; ++i) {
            int col = i%row, rowN = i/row;
            mViews[i] = new View(i+start, mX+col*gapW, mY+rowN*gapH, gapW, gapH);
        }
    }
    Visual(int channel, int divides, int row, int x, int y, int w, int h, int nCameras, int channelsNum){
        mWidth = w;
        mHeight = h;
        mX = x;
        mY = y;

        final int gapW = mWidth/row, gapH = mHeight/row;
        mViews = new View[nCameras];
        for(int i=0; i < nCameras; ++i) {
            int col = i%row, rowN = i/row;
            // Tiles past the last channel get -1. For example, channel=8, nCameras=4 and
            // channelsNum=10 number the tiles 8, 9, -1, -1.
            mViews[i] = new View(i + channel >= channelsNum ? -1 :i+channel, mX+col*gapW, mY+rowN*gapH, gapW, gapH);
        }
    }
    Visual(GLPanel p, int channel, int divides, int row){
        int pWidth = p.getWidth();
        int pHeight = p.getHeight();
        mWidth = pWidth;
        // The band height is 9/16 of the panel's height, centred vertically. A 1080x1920 panel
        // gives mHeight=1080 and mY=(1920-1080)/2=420.
        mHeight = pHeight*9/16;

        mX = 0;
        mY = (pHeight-mHeight)/2;

        final int gapW = mWidth/row, gapH = mHeight/row;

        mViews = new View[divides];
        for(int i=0; i < divides; ++i) {
            int col = i%row, rowN = i/row;
            mViews[i] = new View(i+channel, mX+col*gapW, mY+rowN*gapH, gapW, gapH);
        }
    }
    public View[] Views() {
        return mViews;
    }
    public int Width(){
        return mWidth;
    }
    public int Height(){
        return mHeight;
    }
    public int X(){
        return mX;
    }
    public int Y(){
        return mY;
    }
}
