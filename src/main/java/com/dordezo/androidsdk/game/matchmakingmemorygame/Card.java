package com.dordezo.androidsdk.game.matchmakingmemorygame;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One card of the memory board: placed in its slot of the 4 x 2 grid, showing the shared back
 * texture until it is flipped to its front.
 */
public class Card {

    public boolean enabled = true;
    public int pairId;

    private final MatchMakingMemoryGameActivity activity;
    private final RelativeLayout root;
    private final ImageView view;
    private final Bitmap front;
    private final Bitmap backTexture;
    private boolean faceUp;
    private boolean matched;

    public Card(MatchMakingMemoryGameActivity activity, RelativeLayout root, int slot, int pairId, Bitmap front,
                Bitmap backTexture, int originX, int originY, int gap, int size) {
        this.activity = activity;
        this.root = root;
        this.pairId = pairId;
        this.front = front;
        this.backTexture = backTexture;

        view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(backTexture);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        // Slots 0..3 fill the top row and 4..7 the bottom; e.g. slot 5 with size 200 and gap 20
        // lands at originX + 220, originY + 220.
        lp.setMargins(originX + (slot % 4) * (size + gap), originY + (slot / 4) * (size + gap), 0, 0);
        view.setLayoutParams(lp);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a disabled, matched or face-up card do nothing, so a tap never turns a
                // card back.
                if (enabled && !matched && !faceUp) {
                    flip();
                    Card.this.activity.onCardFlipped(Card.this);
                }
            }
        });
        root.addView(view);
    }

    /**
     * Turns the card to its other face.
     */
    public void flip() {
        faceUp = !faceUp;
        view.setImageBitmap(faceUp ? front : backTexture);
    }

    /**
     * A matched card stays face up and ignores taps.
     */
    public void markMatched() {
        matched = true;
    }

    public void release() {
        view.setOnClickListener(null);
        root.removeView(view);
        // Image cleared before recycling, so the view never draws a recycled bitmap; the shared
        // back texture is left for its owner.
        view.setImageDrawable(null);
        front.recycle();
    }
}
