/*
 * Draws a progress bar centred on the screen with a label above it. The frame and label are
 * painted only on the first paint. setProgress then forces synchronous repaints that fill the bar
 * to progress*100/total pixels, with progress clamped to total.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ProgressCanvas extends Canvas {

	int width,
	height, 
	progress, 
	lastProgress, 
	stepSize, 
	total;

	String label;

	boolean needsRedraw;

	Font font =Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public ProgressCanvas(midlet app, Displayable backScreen, String label, int size, int total)
	{
		stepSize =size;
		this.total =total;
		this.label =label;

		width =getWidth ();
		height =getHeight ();

		needsRedraw =true;

		lastProgress =progress =0;
	}

	protected final void paint (Graphics g) 
	{
		if (needsRedraw) {

			g.setColor (0);
			g.fillRect (0, 0, width, height);

			g.setColor (0xffffff);
			g.drawRect ((width /2-51), (height /2-11), 102, 22);
			g.drawString (label, width /2, height /2-15-font.getHeight (), Graphics.TOP |Graphics.HCENTER);

			needsRedraw =false;
		}

		int p;

		if ((p =progress *100 /total)>0) {
			g.setColor (0xffffff);
			g.fillRect (width /2-50, height /2-10, p, 21);
		}
	}

	public final void keyPressed (int i) { }

	public final void setProgress (int progress) 
	{
		// Only multiples of stepSize update the bar, and an unchanged value skips the repaint;
		// e.g. with stepSize 10 and total 200, progress 50 fills 25 pixels.
		if (progress %stepSize==0) {

			this.progress =progress;

			if (this.progress>total)
				this.progress =total;

			if (this.progress !=lastProgress) {
				repaint ();
				serviceRepaints ();
				lastProgress =this.progress;
			}
		}
	}

}
