// Stand-in for me.wcy:lrcview: a View that parses an LRC file and draws its lines, highlighting the line for the current time.
package me.wcy.lrcview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses timed LRC lines into parallel time and text lists and draws them centred, with the
 * current line in the middle of the view. In this stub, onPlayClick fires on a long click and gets
 * the current line's time. The lrcview library instead calls it from the play button it shows
 * while the lyrics are dragged.
 */
public class LrcView extends View {
	public interface OnPlayClickListener {
		boolean onPlayClick(long time);
	}

	private static final Pattern LINE = Pattern.compile("\\[(?:(\\d+):)?(\\d+):(\\d+)\\.(\\d+)\\](.*)");
	private final List<Long> times = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();
	private int currentLine;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPlayClickListener playClickListener;

	public LrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(40);
		setOnLongClickListener(v -> playClickListener != null && currentLine < times.size()
				&& playClickListener.onPlayClick(times.get(currentLine)));
	}

	public void setOnPlayClickListener(OnPlayClickListener listener) {
		playClickListener = listener;
	}

	public void loadLrc(File file) {
		times.clear();
		texts.clear();
		currentLine = 0;
		try {
			for (String line : Files.readAllLines(file.toPath())) {
				Matcher m = LINE.matcher(line.trim());
				if (m.matches()) {
					long h = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
					String frac = (m.group(4) + "00").substring(0, 3);
					times.add(((h * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000 + Long.parseLong(frac));
					texts.add(m.group(5));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		invalidate();
	}

	/** Highlights the last line that starts at or before time (ms). */
	public void updateTime(long time) {
		int line = 0;
		for (int i = 0; i < times.size(); i++) {
			if (times.get(i) <= time) {
				line = i;
			}
		}
		if (line != currentLine) {
			currentLine = line;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float lineHeight = paint.getTextSize() * 1.6f;
		float y = getHeight() / 2f - currentLine * lineHeight;
		for (int i = 0; i < texts.size(); i++, y += lineHeight) {
			paint.setColor(i == currentLine ? Color.rgb(0x2d, 0x8c, 0xf0) : Color.GRAY);
			canvas.drawText(texts.get(i), getWidth() / 2f, y, paint);
		}
	}
}
