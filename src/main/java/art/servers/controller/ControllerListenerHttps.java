package art.servers.controller;

/**
 * Controller that this server does not create; Shared keeps a field of its type
 */
public class ControllerListenerHttps extends Controller {
}
