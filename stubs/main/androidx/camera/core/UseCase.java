// Stand-in for CameraX (the device's camera, not served here): the base of Preview and ImageCapture.
package androidx.camera.core;

public abstract class UseCase
{
    /** The lens this use case is bound to, or null while unbound. */
    public Integer boundLensFacing;
}
