/*
 * One model slot of the voice-changer node, as ConfigParser.parseModelSlots reads it from the
 * slot's name "speaker-voice-model-tags...": the speaker part is the model id, the voice part the
 * gender, the model part the generation, and the rest are category tags. A private (legacy) slot
 * has fewer than four parts. The defaults seed the pitch and conversion controls.
 */
package app.eq;

import java.util.List;

public final class ModelInfo {
    public final int slotIndex;
    public final String name;
    public final String modelId;
    public final String gender;
    public final String generation;
    public final List<String> tags;
    public final boolean isPrivate;
    public final String modelType;
    public final String coverImage;
    public final int defaultTune;
    public final float defaultIndexRatio;
    public final float defaultProtect;

    public ModelInfo(int slotIndex, String name, String modelId, String gender, String generation, List<String> tags,
            boolean isPrivate, String modelType, String coverImage, int defaultTune, float defaultIndexRatio,
            float defaultProtect) {
        this.slotIndex = slotIndex;
        this.name = name;
        this.modelId = modelId;
        this.gender = gender;
        this.generation = generation;
        this.tags = tags;
        this.isPrivate = isPrivate;
        this.modelType = modelType;
        this.coverImage = coverImage;
        this.defaultTune = defaultTune;
        this.defaultIndexRatio = defaultIndexRatio;
        this.defaultProtect = defaultProtect;
    }
}
