/*
 * One possible answer to a question: its caption and whether it is right. The client reads both.
 */
package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;

public class QuestionAnswerDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String caption;
    private boolean correct;

    public String getCaption() {
        return caption;
    }

    public boolean isCorrect() {
        return correct;
    }
}
