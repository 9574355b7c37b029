/*
 * Stand-in for the liveness detection SDK (com.unicom.liveness.detect), a camera and face-liveness
 * device library no registry serves: the detection settings (actions in order, time limit).
 */
package com.unicom.liveness.detect;

import java.util.ArrayList;
import java.util.List;

public class DetectConfig {

    public enum DetectActionType {
        DETECTTYPE_EYE, DETECTTYPE_MOUTH, DETECTTYPE_LEFTRIGHT
    }

    private List<DetectActionType> detectActions = new ArrayList<>();
    private int detectDuration = 15;

    public void setDetectActions(List<DetectActionType> detectActions) {
        this.detectActions = new ArrayList<>(detectActions);
    }

    /** Time limit of the whole detection, in seconds. */
    public void setDetectDuration(int detectDuration) {
        this.detectDuration = detectDuration;
    }

    List<DetectActionType> getDetectActions() {
        return detectActions;
    }

    int getDetectDuration() {
        return detectDuration;
    }
}
