// Stand-in for the runtime-permission library: a request whose navigation is replayed on a grant.
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
