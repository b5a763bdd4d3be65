package ai.garvevel.location.inter;

import ai.garvevel.location.jni.TrainingModule;

/**
 * Handed in by the app to startTraining; receives one TrainingModule per sensor tick.
 */
public interface TrainingCallback {
    /**
     * Called on every tick while training runs; after stopTraining no more calls arrive.
     */
    void onDataChanged(TrainingModule trainingModule);
}
