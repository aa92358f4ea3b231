/*
 * One point as two floats with read-write access, used for the differences in games and answers.
 * Nothing here fixes a unit or a range.
 */
package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;

public class PositionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private float x;
    private float y;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
