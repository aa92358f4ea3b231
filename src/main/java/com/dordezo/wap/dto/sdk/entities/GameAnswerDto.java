package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;

/**
 * Base of the games' answer DTOs; the JSON's type label is the simple class name.
 */
public abstract class GameAnswerDto implements Serializable {

    /**
     * Subclasses declare no serialVersionUID, so theirs is computed from their shape.
     */
    private static final long serialVersionUID = 1L;
}
