/*
 * Sends each request to the handler for its method: GET and POST go to overridable handlers, and
 * HEAD runs the GET handler against a BufferedResponse wrapper that is flushed afterwards. Any
 * other method, and either handler left as is, gets the same not-allowed reply.
 */
package lib;

/**
 * basic service servlet
 */
public abstract class BaseServlet {
  private static void sendNotAllowed(HttpRequest request,
      HttpResponse response) {
    response.reset();
    // An HTTP/1.1 request gets status 405; a request with any other protocol string gets 400.
    if (request.getProtocol().endsWith("1.1"))
      response.setStatus(405);
    else
      response.setStatus(400);

    response.getWriter().write("method_not_supported");
  }

  /**
   * dispatch a request to the handler for its method
   * @param method -
   * @param request -
   * @param response -
   */
  public final void service(String method,
      HttpRequest request, HttpResponse response) {
    if ("GET".equals(method))
      doGet(request, response);
    else if ("POST".equals(method))
      doPost(request, response);
    else if ("HEAD".equals(method)) {
      BufferedResponse bufferedResponse;

      bufferedResponse = new BufferedResponse(response);
      // HEAD reuses the GET handler, so subclasses only override doGet.
      doGet(request, bufferedResponse);
      bufferedResponse.flush();
    } else
      sendNotAllowed(request, response);
  }

  protected void doGet(HttpRequest request, HttpResponse response) {
    sendNotAllowed(request, response);
  }

  protected void doPost(HttpRequest request,
      HttpResponse response) {
    sendNotAllowed(request, response);
  }
}
