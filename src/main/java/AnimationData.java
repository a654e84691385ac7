/**
 * One animation file as GfxUtil.loadAnimation reads it. Modules are 5 shorts each (image id,
 * source x, source y, width, height). A frame lists its parts, 4 shorts each (module, dx, dy,
 * flags), and three box lists of 4 shorts each (x, y, w, h). A sequence lists frame indices.
 */
public final class AnimationData {

    short moduleCount;
    short[] modules;

    short frameCount;
    short[][] frameParts;

    // Per frame: the body box, the attack box and a third box list. The counts keep only the
    // last frame's value.
    short bodyBoxCount;
    short[][] bodyBoxes;
    short attackBoxCount;
    short[][] attackBoxes;
    short thirdBoxCount;
    short[][] thirdBoxes;

    short sequenceCount;
    short[][] sequences;
}
