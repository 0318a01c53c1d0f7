// Stand-in for the platform's miuix CardItemDecoration: insets items and draws a rounded card behind each group.
package miuix.recyclerview.card;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CardItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private int mMarginStart;
    private int mMarginEnd;

    public CardItemDecoration(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 16 * density;
        mMarginStart = mMarginEnd = Math.round(16 * density);
        mPaint.setColor(0x0D000000);
    }

    public void setCardMarginStart(int margin) {
        mMarginStart = margin;
    }

    public void setCardMarginEnd(int margin) {
        mMarginEnd = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        outRect.set(rtl ? mMarginEnd : mMarginStart, 0, rtl ? mMarginStart : mMarginEnd, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (!(adapter instanceof CardGroupAdapter)) {
            return;
        }
        CardGroupAdapter cards = (CardGroupAdapter) adapter;
        RectF card = null;
        int group = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            int g = cards.getItemViewGroup(position);
            if (card != null && g == group) {
                card.bottom = child.getBottom();
                continue;
            }
            if (card != null) {
                c.drawRoundRect(card, mRadius, mRadius, mPaint);
            }
            card = new RectF(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            group = g;
        }
        if (card != null) {
            c.drawRoundRect(card, mRadius, mRadius, mPaint);
        }
    }
}
