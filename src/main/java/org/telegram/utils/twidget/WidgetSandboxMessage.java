/*
 * A bot widget shown in the app: a view that runs the widget's code in a WidgetSandboxSession once
 * it knows its width, takes the height of the widget's frames (or the last one the account kept for
 * that bot, until the first frame), fills itself with the scheme's background and passes its
 * touches on to the widget.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.telegram.messenger.MessagesStorage;

import java.util.Locale;

public class WidgetSandboxMessage extends View implements WidgetSandboxSession.Listener {

    private final WidgetSandboxSession session;
    private final int account;
    private final long botId;
    private boolean started;

    public WidgetSandboxMessage(Context context, int account, long botId, String source, boolean dark) {
        super(context);
        this.account = account;
        this.botId = botId;
        session = new WidgetSandboxSession(context, source, WidgetSandboxTheme.scheme(dark), 1, Locale.getDefault().toLanguageTag(), this);
        session.setListener(this);
    }

    public WidgetSandboxSession session() {
        return session;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WidgetSandboxSession.Frame frame = session.frame();
        Integer kept = MessagesStorage.getInstance(account).widgetHeights.get(botId);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), frame != null ? frame.height : kept != null ? kept : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!started && w > 0) {
            started = true;
            session.setVisible(true);
            session.start(w, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.drawColor(Color.parseColor(new JSONObject(session.scheme).optString("bg", "#ffffff")));
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int code = action == MotionEvent.ACTION_DOWN ? 0 : action == MotionEvent.ACTION_MOVE ? 1 : action == MotionEvent.ACTION_UP ? 2 : 3;
        session.touch(code, event.getX(), event.getY(), 0, true);
        return true;
    }

    @Override
    public void onFrame(WidgetSandboxSession s) {
        MessagesStorage.getInstance(account).widgetHeights.put(botId, s.frame().height);
        requestLayout();
        invalidate();
    }

    /** The bot queries of a widget are not sent from here: refused. */
    @Override
    public void onRequest(long id, String method, boolean premium) {
        session.answerRequest(id, 3, null);
    }

    @Override
    public void onGesture(boolean horizontal, boolean vertical, boolean tap) {
    }

    @Override
    public void onDiagnostics(JSONObject diagnostics) {
    }

    @Override
    public void onAction(JSONObject action) {
    }

    @Override
    public void onFailure(String out) {
    }
}
