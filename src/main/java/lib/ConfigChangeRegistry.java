/*
 * Keeps a static table from change handlers to the keys they watch, and when a batch of saved
 * settings arrives it calls each handler for the first watched key that matches a changed key.
 * Handlers are added through register and notified from SiteConfig.save. An exception thrown by a
 * handler is logged and ends only that handler's turn.
 */
package lib;

import java.util.Map;

/**
 * 配置数据变更通知注册表
 */
public final class ConfigChangeRegistry{

    static final MutableTable handlers;

    static{
        handlers = new JsonMap(4);
    }

    public static void register(RowVisitor processor, String... key){
        handlers.set(processor, key);
    }

    // 每个处理器至多收到一次通知，键名以*结尾时按前缀匹配
    static void notifyHandlers(Table changes){
        if(!changes.isEmpty()){
            handlerLoop:
            for(Map.Entry handler : (Iterable<Map.Entry>)handlers.entries()){
                for(String key : (String[])handler.getValue()){
                    for(String changeKey : (Iterable<String>)changes.iterate()){
                        try{
                            // The first argument of accept is 1 for a prefix match and 0 for an
                            // exact one, and the handler gets the watched pattern, not the changed
                            // key, with the new value; for example "KEY_0002*" matches change
                            // "KEY_0002_W3S_DISABLE_LOGIN" and passes 1, "KEY_0002*" and its
                            // value.
                            if(TextScanner.endsWithChar(key, '*')){
                                if(changeKey.startsWith(key.substring(0, key.length() - 1))){
                                    ((RowVisitor)handler.getKey()).accept(1, key, changes.get(changeKey));
                                    continue handlerLoop;
                                }
                                // A wildcard key that misses this change key moves on to the next
                                // change key without also trying an exact comparison.
                                continue;
                            }
                            if(changeKey.equals(key)){
                                ((RowVisitor)handler.getKey()).accept(0, key, changes.get(changeKey));
                                continue handlerLoop;
                            }
                        }catch(Exception e){
                            Log.log((byte)4, key, changes.get(changeKey), e);
                            continue handlerLoop;
                        }
                    }
                }
            }
        }
    }
}
