/*
 * Loads key/value settings from a UTF-8 properties resource and publishes them through a static
 * instance; load() must run before get(), which otherwise returns null.
 */
package br.dorrorio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Configurações da aplicação, lidas do arquivo config.properties do classpath
 */
public class ConfigHelper {

    private static ConfigHelper instance;

    private final Properties propriedades = new Properties();

    /**
     * Carrega as configurações do arquivo
     */
    public static void load() {
        // The settings are filled into a local object and published only after the read succeeds,
        // so a failed read leaves any earlier instance in place.
        ConfigHelper config = new ConfigHelper();
        try {
            InputStream in = ConfigHelper.class.getClassLoader().getResourceAsStream("config.properties");
            config.propriedades.load(new InputStreamReader(in, "UTF-8"));
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível ler config.properties", e);
        }
        instance = config;
    }

    /**
     * @return as configurações carregadas por load()
     */
    public static ConfigHelper get() {
        return instance;
    }

    public String getString(String key) {
        // Returns null for a key that is not in the file.
        return propriedades.getProperty(key);
    }
}
