package lib;

/**
 * The checked failure HttpServer.start catches while it walks its routes; the route is then
 * dropped.
 */
class RouteException extends Exception
{
}
