/*
 * Serves a request by choosing a method of a registered service class from the _fn parameter,
 * filling its arguments from the request and writing the result as JSON. dispatch drives the flow:
 * it looks the method up and checks its MethodHint permission against access and modify times that
 * saveTimestamps stored in the session. It then sets the cache max-age, binds each parameter
 * through bindParameter and its annotations, invokes the method, wraps the result and hands it to
 * writeBody. Any exception is reduced to its innermost cause and answered with an error-code JSON,
 * unless the response is already committed.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * 静态式服务请求调度器。
 * 它是服务器入口，将完成整个请求处理流程，读取请求内容，构造相应参数并输出响应结果。
 *
 */
public class ServiceInvoker{

    /**
     * Session table keys for the two timestamps: the hex of -3 and -4, "fffffffd" and "fffffffc",
     * the same numbers dispatch uses as limit kinds for injecting these times.
     */
    private static final String accessTimeKey = Integer.toHexString(-3);
    private static final String modifyTimeKey = Integer.toHexString(-4);

    public static final String jsonContentType = OptionsLookup.contentTypeFor("json");

    /**
     * Punctuation that getHost lets through in a Host header; ':' allows a port suffix.
     */
    private static final char[] allowedHostChars = { '-', '.', ':', '_' };

    /**
     * The low 4 bits of compression give the gzip level and bit 0xf0 means buffer the body so
     * Content-Length can be set. For example 0x16 means level 6 with buffering and 0x03 means
     * level 3 streamed. The level is then capped by the session setting and Accept-Encoding.
     */
    private static void writeBody(JsonObject obj, int compression, HttpRequest request, HttpResponse response) throws IOException{
        int level = 0;
        boolean buffered = false;
        response.setContentType(jsonContentType);
        if(compression > 0){
            level = compression & 0xf;
            buffered = (compression & 0xf0) > 0;
            // The requested level can only be lowered: the session's CompressionLevel (default 0)
            // and the client's Accept-Encoding feed compressionLevel, and the smaller value is
            // kept, so if that yields 0 the body goes out uncompressed.
            level = ImageMath.min(level, OptionsLookup.compressionLevel((Integer)DataUtils.resolveValue(request.getServer(), "CompressionLevel", 0), 0L, request.getHeader("Accept-Encoding"), 0L));
        }
        if(level > 0){
            response.setHeader("Content-Encoding", "gzip");
            OutputStream out = response.getOutputStream();
            if(buffered){ // 占用内存开销会变大，因为要增加一个额外的内存缓冲区
                // Buffered gzip collects the compressed bytes in memory first so their exact
                // length is known before anything reaches the client.
                out = new ByteArrayBuilder().asOutputStream();
            }
            final GZIPOutputStream gzip = new LeveledGzipStream(out, level);
            Writer writer = new ForwardingWriter(new OutputStreamWriter(gzip, response.getCharset()));
            obj.write(writer);
            writer.flush();
            // finish writes the gzip trailer; without it the client would receive a truncated
            // stream.
            gzip.finish();
            if(buffered){
                gzip.close();
                // The builder is reached back through the sink of the stream that asOutputStream
                // returned, and only its first count bytes are valid output.
                ByteArrayBuilder dyn = (ByteArrayBuilder)((ByteSinkOutputStream)out).sink;
                response.setContentLength(dyn.count);
                response.getOutputStream().write(dyn.bytes, 0, dyn.count);
            }
        }else{
            // With level 0 but the buffer bit set, the plain text is still collected in memory so
            // Content-Length can be sent; otherwise it streams straight to the response writer.
            if(buffered){
                ByteArrayBuilder dyn = new ByteArrayBuilder();
                Writer writer = new OutputStreamWriter(dyn.asOutputStream(), response.getCharset());
                obj.write(writer);
                // Closing flushes the character encoder, so count covers every byte before it is
                // read.
                writer.close();
                response.setContentLength(dyn.count);
                response.getOutputStream().write(dyn.bytes, 0, dyn.count);
            }else{
                obj.write(response.getWriter());
            }
        }
    }

    /**
     * Maps a MethodHint maxAge to a cache lifetime: -1 uses the session's DefaultMaxAgeSeconds
     * (3600 if unset), 0 disables storage, and any other value is sent as given, e.g. 600 sends
     * 600.
     */
    private static void applyMaxAge(int maxAge, ServerContext ssn, HttpResponse response){
        switch(maxAge){
        case -1: // default
            DataUtils.setMaxAge(response, (Integer)DataUtils.resolveValue(ssn, "DefaultMaxAgeSeconds", 3600));
            break;
        case 0: // no storage
            DataUtils.setMaxAge(response, 0);
            break;
        default: // specific
            DataUtils.setMaxAge(response, maxAge);
            break;
        }
    }

    /**
     * Stores key/val in a per-session table, creating the session every time and the table on the
     * first non-null write; a null value deletes the key, and a null value with no table yet
     * creates nothing.
     */
    private static void putSessionValue(HttpRequest request, Class owner, String key, Object val){
        Session session = request.getSession(true);
        // owner.getClass() is always Class, so every caller shares the same table name.
        MutableTable buffer = (MutableTable)session.lookupValue(owner.getClass().getName());
        if(buffer == null){
            if(val == null){
                return;
            }
            buffer = new JsonMap();
            session.putValue(owner.getClass().getName(), buffer);
        }
        if(val == null){
            buffer.remove(key);
        }else{
            buffer.set(key, val);
        }
    }
    /**
     * Read counterpart of putSessionValue: it never creates a session and yields null when either
     * the session or its table is missing.
     */
    private static Object getSessionValue(HttpRequest request, Class owner, String key){
        Session session = request.getSession(false);
        if(session == null){
            return null;
        }
        MutableTable buffer = (MutableTable)session.lookupValue(owner.getClass().getName());
        if(buffer == null){
            return null;
        }
        return buffer.get(key);
    }
    /**
     * Records access and modify times in the session for dispatch's permission checks. The caller
     * class is found by name and compared by code location: when Log.level is at most 6 and osCode
     * is not 2051, a caller from a different location than this class gets
     * UnsupportedOperationException and nothing is stored.
     */
    public static void saveTimestamps(HttpRequest request, long timeAccess, long timeModify) throws ClassNotFoundException{
        String name = TaskUtil.getCallerClassName();
        // Passing false loads the class without running its static initializers.
        Class cls = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        if(Log.level <= 6 && OsInfo.osCode() != 2051 && !FileOps.getCodeLocation(cls).equals(FileOps.getCodeLocation(ServiceInvoker.class))){
            throw new UnsupportedOperationException();
        }
        putSessionValue(request, ServiceInvoker.class, ServiceInvoker.accessTimeKey, timeAccess);
        putSessionValue(request, ServiceInvoker.class, ServiceInvoker.modifyTimeKey, timeModify);
    }
    /**
     * 0 means no recorded time; dispatch answers -1211 to a permission-checked call when this
     * returns 0.
     */
    private static long getAccessTime(HttpRequest request){
        Long access = (Long)getSessionValue(request, ServiceInvoker.class, ServiceInvoker.accessTimeKey);
        if(access == null){
            return 0;
        }
        return access;
    }
    /**
     * dispatch reads this value as a bit set, and DataUtils.isBitSet(modify, permission) must hold
     * for a permission-checked call to proceed.
     */
    private static long getModifyTime(HttpRequest request){
        Long modify = (Long)getSessionValue(request, ServiceInvoker.class, ServiceInvoker.modifyTimeKey);
        if(modify == null){
            return 0;
        }
        return modify;
    }

    /**
     * The parameter map is cached in the request attribute "_mn", which dispatch clears.
     */
    private static Map getRequestMap(HttpRequest request){
        // Later array parameters of the same call reuse this map instead of asking the request
        // again.
        Map map = (Map)request.getAttribute("_mn");
        if(map == null){
            map = request.getParameterMap();
            request.setAttribute("_mn", map);
        }
        return map;
    }

    /**
     * Returns the Host header only if it passes the character check, has a dot after its first
     * character and has no "..": "example.com:8080" passes, while "localhost" or ".com" throw
     * UnsupportedOperationException, which dispatch reports as -1229.
     */
    public static String getHost(HttpRequest req){
        String h = req.getHeader("Host");
        // 只接受由允许字符组成、含有域名分隔点且没有连续点的主机名
        if(TextScanner.indexOfInvalidChar(h, 3, 4096, true, true, true, allowedHostChars) >= 0 || h.indexOf('.') <= 0 || h.contains("..")){
            throw new UnsupportedOperationException(h);
        }
        return h;
    }

    /**
     * Turns the named request parameter into the declared type. A Part or the raw String[] is
     * returned as is, arrays convert each value, and a ClassAnnotation picks a matching constant.
     * Anything else goes through convertToType, with the RangeConstraint position as its numeric
     * argument and the StringAnnotation value as its format.
     */
    private static Object bindParameter(HttpRequest request, String key, Class type, RangeConstraint limit, StringAnnotation fmt, ClassAnnotation constants) throws IllegalAccessException{
        if(type == Part.class){
            return request.getPart(key);
        }
        if(type == String[].class){
            Map map = getRequestMap(request);
            return map.get(key);
        }
        if(type.isArray()){
            // 将同名参数的全部取值逐个转换为数组元素类型
            Map map = getRequestMap(request);
            Object[] tar = (Object[])map.get(key);
            Class clz = type.getComponentType();
            // The constraint's position is the fallback passed to convertLike for each element;
            // for boolean elements any nonzero position gives true, e.g. 1.0 gives true.
            double def = limit == null ? 0 : limit.position();
            String fm = fmt == null ? null : fmt.value();
            // An absent parameter yields null rather than an empty array.
            if(tar == null){
                return null;
            }
            if(clz == boolean.class){
                boolean[] arr = new boolean[tar.length];
                for(int i = arr.length; --i >= 0;){
                    arr[i] = (boolean)DataUtils.convertLike(tar[i], (Boolean)(def != 0));
                }
                return arr;
            }
            if(clz == byte.class){
                byte[] arr = new byte[tar.length];
                for(int i = arr.length; --i >= 0;){
                    arr[i] = (byte)DataUtils.convertLike(tar[i], (Byte)((byte)def));
                }
                return arr;
            }
            if(clz == char.class){
                char[] arr = new char[tar.length];
                for(int i = arr.length; --i >= 0;){
                    arr[i] = (char)DataUtils.convertLike(tar[i], (Character)((char)def));
                }
                return arr;
            }
            if(clz == short.class){
                short[] arr = new short[tar.length];
                for(int i = arr.length; --i >= 0;){
                    arr[i] = (short)DataUtils.convertLike(tar[i], (Short)((short)def));
                }
                return arr;
            }
            if(clz == int.class){
                int[] arr = new int[tar.length];
                for(int i = arr.length; --i >= 0;){
                    arr[i] = (int)DataUtils.convertLike(tar[i], (Integer)((int)def));
                }
                return arr;
            }
            if(clz == float.class){
                float[] arr = new float[tar.length];
                for(int i = arr.length; --i >= 0;){
                    arr[i] = (float)DataUtils.convertLike(tar[i], (Float)((float)def));
                }
                return arr;
            }
            if(clz == long.class){
                long[] arr = new long[tar.length];
                for(int i = arr.length; --i >= 0;){
                    arr[i] = (long)DataUtils.convertLike(tar[i], (Long)((long)def));
                }
                return arr;
            }
            if(clz == double.class){
                double[] arr = new double[tar.length];
                for(int i = arr.length; --i >= 0;){
                    arr[i] = (double)DataUtils.convertLike(tar[i], (Double)((double)def));
                }
                return arr;
            }
            // Other element types get an array of the exact component class, so the reflective
            // invoke receives the declared array type.
            Object[] arr = (Object[])Array.newInstance(clz, tar.length);
            for(int i = arr.length; --i >= 0;){
                arr[i] = DataUtils.convertToType(tar[i], clz, def, fm);
            }
            return arr;
        }

        if(constants != null){
            // 将参数值匹配为目标类型中带注解的公共静态字段值，无法识别时返回null
            String tar = request.getParameter(key);
            // Only public fields are scanned, and f.get(null) reads them as statics; the parameter
            // text is compared with String.valueOf of each annotated field, and the field's own
            // value, not the text, is returned.
            for(Field f : constants.value().getFields()){
                if(f.isAnnotationPresent(ParamIndexAnn.class)){
                    String rhs = String.valueOf(f.get(null));
                    if(tar.equals(rhs)){
                        return f.get(null);
                    }
                }
            }
            return null;
        }
        return DataUtils.convertToType(request.getParameter(key),  type,
            limit == null ? 0 : limit.position(),
            fmt == null ? null : fmt.value()
        );
    }

    /**
     * Fails with the method name and argument position, e.g. "save#2", when a parameter has no
     * resolvable request key; dispatch's catch then answers -122.
     */
    private static String requireName(Method method, int index, String name){
        if(name == null){
            throw new NullPointerException(method.getName() + "#" + index);
        }
        return name;
    }

    /**
     * 获取标识符型的服务器名称
     */
    public static String getServerName(){
        return "jws";
    }

    /**
     * 通过反射调用目标函数并输出结果
     */
    public static void dispatch(Class classType, HttpRequest request, HttpResponse response){
        String uri = request.getUri();
        String method = request.getParameter("_fn");
        try{
            // A leading digit means _fn is a numeric index into the cached name table rather than a
            // method name. A missing, empty or non-numeric _fn throws here, inside the try block, so
            // the caller gets error JSON.
            if(DataUtils.isDigit(method.charAt(0))){
                // For example, _fn=3 takes entry 3 of the server's string cache and uses that text
                // as the method name.
                method = CacheStore.getString(getServerName(),
                        Integer.parseInt(method), 0);
            }
            String name = getServerName();
            // A null result means no method fits; done stays false and the check after this block
            // throws UnsupportedOperationException, answered as -1229.
            Method own = ServiceRegistry.getMethod(name, uri, classType, method);
            boolean done = own != null;
            if(done){
                MethodHint anno = own.getAnnotation(MethodHint.class);
                int buf = 0;
                if(anno == null){
                    // Without MethodHint the response gets max-age 0 and, since buf stays 0, an
                    // uncompressed body.
                    applyMaxAge(0, request.getServer(), response);
                }else{
                    // A negative permission skips both checks; otherwise a missing access time
                    // answers -1211 and a failed bit test answers -1213, both with max-age 0 and
                    // without invoking the method.
                    if(anno.permission() >= 0){
                        long access = getAccessTime(request);
                        if(access == 0){
                            DataUtils.setMaxAge(response, 0);
                            writeBody(DataUtils.buildErrorJson(Integer.valueOf(-1211), null, null), 0, request, response);
                            return;
                        }
                        long modify = getModifyTime(request);
                        if(!DataUtils.isBitSet(modify, anno.permission())){
                            DataUtils.setMaxAge(response, 0);
                            writeBody(DataUtils.buildErrorJson(Integer.valueOf(-1213), null, null), 0, request, response);
                            return;
                        }
                    }
                    applyMaxAge(anno.maxAge(), request.getServer(), response);
                    buf = anno.compression();
                }
                // The service instance is looked up by URI; for a static method, invoke ignores
                // it.
                Object self = ServiceRegistry.get(uri);
                Class<?> argd[] = own.getParameterTypes();
                Annotation[][] ant = own.getParameterAnnotations();
                Object argv[] = new Object[argd.length];
                for(int index = 0, argn = argv.length; index < argn; index++){
                    Class type = argd[index];
                    // HttpRequest and HttpResponse parameters are injected directly and need no
                    // annotations.
                    if(type == HttpRequest.class){
                        argv[index] = request;
                        continue;
                    }
                    if(type == HttpResponse.class){
                        argv[index] = response;
                        continue;
                    }
                    ParamIndexAnn pia = null;
                    RangeConstraint limit = null;
                    StringAnnotation fmt = null;
                    ClassAnnotation constants = null;
                    Annotation[] note = ant[index];
                    // Only the four recognized annotation types are kept; if one appears twice,
                    // the later one wins.
                    for(int index2 = 0, noteLen = note.length; index2 < noteLen; index2++){
                        Annotation item = note[index2];
                        Class ann = item.annotationType();
                        if(ann == ParamIndexAnn.class){
                            pia = (ParamIndexAnn)item;
                        }else if(ann == RangeConstraint.class){
                            limit = (RangeConstraint)item;
                        }else if(ann == StringAnnotation.class){
                            fmt = (StringAnnotation)item;
                        }else if(ann == ClassAnnotation.class){
                            constants = (ClassAnnotation)item;
                        }
                    }
                    // Without a RangeConstraint, the value is bound by its ParamIndexAnn name and
                    // skips the range check.
                    if(limit == null){
                        argv[index] = bindParameter(request, requireName(own, index, ServiceRegistry.resolveKey(name, pia.name(), null)), type, null, fmt, constants);
                        continue;
                    }
                    // Negative kinds inject request context instead of a parameter and are not
                    // validated; any other kind binds the named parameter and then validates it.
                    switch(limit.kind()){
                    case -2: // method name
                        argv[index] = method;
                        break;
                    case -1: // request path
                        argv[index] = uri;
                        break;
                    case -3: // access time
                        argv[index] = getAccessTime(request);
                        break;
                    case -4: // modify time
                        argv[index] = getModifyTime(request);
                        break;
                    case -5: // remote address
                        argv[index] = DataUtils.getRemoteAddress(request);
                        break;
                    case -6: // host
                        argv[index] = getHost(request);
                        break;
                    default:
                        String paramName = requireName(own, index, ServiceRegistry.resolveKey(name, pia.name(), null));
                        argv[index] = bindParameter(request, paramName, type, limit, fmt, constants);
                        // A Part passes when its file name satisfies the constraint or the general
                        // check accepts it, and every other type needs the general check; failing
                        // throws "name=value" as IllegalArgumentException, answered as -1000.
                        if(type == Part.class && ConstraintValidator.validateString(limit, ((Part)argv[index]).getFileName())
                                || ConstraintValidator.validate(limit, type, argv[index])){
                            break;
                        }
                        throw new IllegalArgumentException(paramName + "=" + argv[index]);
                    }
                }
                // Drops the parameter map cached by getRequestMap before the target method runs.
                request.setAttribute("_mn", null);
                Object result = own.invoke(self, argv);
                // A null result writes nothing, leaving an empty body.
                if(result != null){
                    JsonObject obj;
                    // Results are normalized into a JSON object: a JsonArray or Java array goes
                    // under "data" with its length as the first value, a Number is the first value
                    // itself, and any other object goes under "data" with 0. For example,
                    // returning new int[]{4, 5} gives 2 and data [4, 5].
                    if(result instanceof JsonObject){
                        obj = (JsonObject)result;
                    }else if(result instanceof JsonArray){
                        JsonArray list = (JsonArray)result;
                        obj = DataUtils.buildErrorJson(list.size(), "data", list);
                    }else if(result instanceof Number){
                        obj = DataUtils.buildErrorJson((Number)result, null, null);
                    }else{
                        if(result.getClass() == int.class){
                            obj = DataUtils.buildErrorJson((int)result, null, null);
                        }else if(result.getClass().isArray()){
                            obj = DataUtils.buildErrorJson(Array.getLength(result), "data", result);
                        }else{
                            obj = DataUtils.buildErrorJson(0, "data", result);
                        }
                    }
                    writeBody(obj, buf, request, response);
                }
            }
            if(!done){
                throw new UnsupportedOperationException(uri + "#" + method);
            }
        }catch(Exception e){
            // Reflection wraps the target's exception in InvocationTargetException, so the chain
            // is followed to its deepest cause, and that cause decides the reply.
            Throwable wrap = e;
            Throwable rte = e.getCause();
            if(rte != null){
                wrap = rte;
                while(wrap.getCause() != null){
                    wrap = wrap.getCause();
                }
            }
            Log.log((byte)6, wrap);
            if(response.isCommitted()){
                return; // 输出完成后发生的异常只记录日志，不再响应客户端
            }
            // reset discards headers and unsent buffered output, so the error JSON replaces a
            // partly built response.
            response.reset();
            DataUtils.setMaxAge(response, 0);
            response.setContentType(jsonContentType);
            try{
                // The codes are -1000 for bad arguments, -1229 for unknown methods or rejected
                // hosts, -1204 for I/O errors and -122 for anything else; only the first two echo
                // the message, and the others send just the class name.
                if(wrap instanceof IllegalArgumentException){
                    DataUtils.buildErrorJson(Integer.valueOf(-1000), "msg", wrap.getMessage()).write(response.getWriter());
                }else if(wrap instanceof UnsupportedOperationException){
                    DataUtils.buildErrorJson(Integer.valueOf(-1229), "msg", wrap.getMessage()).write(response.getWriter());
                }else if(wrap instanceof IOException){
                    DataUtils.buildErrorJson(Integer.valueOf(-1204), "msg", wrap.getClass().getName()).write(response.getWriter());
                }else{
                    DataUtils.buildErrorJson(Integer.valueOf(-122), "msg", wrap.getClass().getName()).write(response.getWriter());
                }
            }catch(Exception ioe){
            }
        }
    }
}
