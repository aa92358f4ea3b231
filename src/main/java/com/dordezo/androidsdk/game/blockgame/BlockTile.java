/*
 * Wraps an ImageView whose image always matches the tile's state: setState stores the state and
 * swaps the drawable in one step. The constructor calls setState, so a new tile starts as DEFAULT.
 */
package com.dordezo.androidsdk.game.blockgame;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

import com.dordezo.androidsdk.R;

/**
 * One tile of the block board: its image view, its state (shown by the tile image) and its
 * middle point in screen pixels.
 */
public class BlockTile {

    private final ImageView view;
    private TileState state;
    private Point middlePoint;

    public BlockTile(Context context) {
        view = new ImageView(context);
        setState(TileState.DEFAULT);
    }

    public ImageView getView() {
        return view;
    }

    public TileState getState() {
        return state;
    }

    public void setState(TileState state) {
        this.state = state;
        // A null state throws NullPointerException here, after the field has already been set to
        // null.
        switch (state) {
            case CORRECT:
                view.setImageResource(R.drawable.game_block_tile_correct);
                break;
            case FAULTY:
                view.setImageResource(R.drawable.game_block_tile_faulty);
                break;
            // Any state other than CORRECT or FAULTY shows the default drawable.
            default:
                view.setImageResource(R.drawable.game_block_tile_default);
                break;
        }
    }

    public Point getMiddlePoint() {
        // Null until setMiddlePoint runs; the stored Point is the caller's own instance, not a
        // copy.
        return middlePoint;
    }

    public void setMiddlePoint(Point middlePoint) {
        this.middlePoint = middlePoint;
    }
}
