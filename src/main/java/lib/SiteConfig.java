/*
 * Holds site-wide settings stored in w3sc.json under the config directory, with writes staged in
 * memory until save. Reads go to the file first and fall back to a default taken from the
 * annotations on the public constant whose value is the key. save writes the staged values into
 * the file, persists it, then passes the same batch to ConfigChangeRegistry so handlers see the
 * new values.
 */
package lib;

import java.io.File;
import java.lang.reflect.Field;

/**
 * WEB站点配置类
 */
public class SiteConfig{

    /**
     * The constant's value is the stored key, and getDefaultValue finds this field by matching
     * that value.
     */
    @ConfigMeta(name = "时区偏移分钟", description = "设定设备时间的时区偏移分钟，例如中国则为+8*60=480分钟", type = "number")
    @KeyIndex(index = 46)
    public static final String timeZoneOffsetKey = "KEY_0001_TIME_ZONE_OFFSET_MINUTE";

    @ConfigMeta(name = "暂停身份服务", description = "设置为1所有非管理员身份暂时无效", type = "number")
    @KeyIndex(index = 46)
    public static final String loginDisabledKey = "KEY_0002_W3S_DISABLE_LOGIN";

    @ConfigMeta(name = "通行证页脚信息", description = "通行证页脚显示的信息，例如 copyright portal.example")
    public static final String pageFooterKey = "KEY_0004_W3S_PAGE_FOOTER";

    @ConfigMeta(name = "通行证按钮颜色", description = "通行证功能按钮的背景HTML颜色值，用于适配网站模板")
    public static final String buttonColorKey = "KEY_0005_W3S_BUTTON_COLOR";

    @ConfigMeta(name = "CMS主页地址", description = "CMS模块主页ID地址，首页访问时等于访问此ID地址")
    @KeyIndex(index = 36)
    public static final String cmsHomeUrlKey = "KEY_0021_CMS_HOME_URL";


    /**
     * Created on the first getInstance call; the field is public and can be replaced directly.
     */
    public static SiteConfig instance;

    public static SiteConfig getInstance(){
        if(instance == null){
            instance = new SiteConfig();
        }
        return instance;
    }

    public final MutableTable pendingValues;

    public final JsonFile store;

    public SiteConfig(){
        this(new File(ConfigStore.getConfigDirectory(), "w3sc.json"));
    }

    private SiteConfig(File configFile){
        pendingValues = new JsonMap();
        store = new JsonFile(configFile);
    }

    /**
     * Returns the StringAnnotation value, or else the RangeConstraint position, of the constant
     * whose value equals key. A key with no such field, no ConfigMeta or neither annotation has no
     * default, and any reflection error also gives null.
     */
    private Object getDefaultValue(String key){
        try{
            Field field = TaskUtil.findFieldByValue(this.getClass(), null, key);
            if(field == null){
                return null;
            }
            if(!field.isAnnotationPresent(ConfigMeta.class)){
                return null;
            }
            StringAnnotation fmt = field.getAnnotation(StringAnnotation.class);
            if(fmt != null){
                return fmt.value();
            }
            RangeConstraint num = field.getAnnotation(RangeConstraint.class);
            if(num == null){
                return null;
            }
            return num.position();
        }catch(Exception e){
            return null;
        }
    }

    public final Object get(String key){
        Object result = this.store.getValue(key);
        if(result == null){
            result = getDefaultValue(key);
        }
        return result;
    }

    public final Object getTyped(String key, Class resultType){
        // A null stored value is replaced by the default converted to resultType, with 0 and no
        // format as convertToType's extra arguments.
        Object result = this.store.get(key, resultType, null, false);
        if(result == null){
            result = DataUtils.convertToType(getDefaultValue(key), resultType, 0, null);
        }
        return result;
    }

    public final SiteConfig set(String key, Object val){
        // Only staged; get keeps returning the stored value until save runs.
        pendingValues.put(key, val);
        return this;
    }

    /**
     * An empty stage skips both the write and the notification.
     */
    public final SiteConfig save(){
        if(!pendingValues.isEmpty()){
            // 需要先持久化到磁盘后面的处理才可见数据
            store.putAll(pendingValues);
            store.save(false);
            // Handlers run synchronously on the staged table before it is cleared.
            ConfigChangeRegistry.notifyHandlers(pendingValues);
            pendingValues.clear();
        }
        return this;
    }
}
