package lib;

/**
 * The event HttpServer.start creates once its listeners have begun, before it walks its routes.
 * Has no members.
 */
final class ServerStartup
{
}
