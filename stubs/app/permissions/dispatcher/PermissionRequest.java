// Stand-in for the runtime-permission library (not served for android.support): the callback
// that a rationale dialog answers.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
