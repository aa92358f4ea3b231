package com.dordezo.androidsdk.game.swapgame;

import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One piece of the swap puzzle. Its home is the grid slot it currently holds; the board is solved
 * when every piece holds the slot of its correct position.
 */
class SwapPiece {

	private final int columns;
	private final int width;
	private final int height;
	private final int gap;
	private final int originX;
	private final int originY;
	private final int correctPosition;
	private int currentPosition;
	private final ImageView view;

	SwapPiece(int columns, int width, int height, int gap, int originX, int originY, int correctPosition, int currentPosition, ImageView view) {
		this.columns = columns;
		this.width = width;
		this.height = height;
		this.gap = gap;
		this.originX = originX;
		this.originY = originY;
		this.correctPosition = correctPosition;
		this.currentPosition = currentPosition;
		this.view = view;
		view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		reset();
	}

	// home position in screen pixels
	int getX() {
		// E.g. 3 columns, width 100, gap 10: position 4 is column 1, row 1, so x = originX + 110.
		return originX + (currentPosition % columns) * (width + gap);
	}

	int getY() {
		return originY + (currentPosition / columns) * (height + gap);
	}

	int getCorrectPosition() {
		return correctPosition;
	}

	int getCurrentPosition() {
		return currentPosition;
	}

	void setCurrentPosition(int currentPosition) {
		// Changes the home only; call reset to move the view there.
		this.currentPosition = currentPosition;
	}

	ImageView getView() {
		return view;
	}

	// tests the home slot, not where the view is dragged to
	boolean contains(int x, int y) {
		// Half-open bounds, so a point on a shared edge or in the gap belongs to at most one
		// piece.
		return x >= getX() && x < getX() + width && y >= getY() && y < getY() + height;
	}

	// puts the view back to its home
	void reset() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.setMargins(getX(), getY(), 0, 0);
		view.setLayoutParams(params);
	}
}
