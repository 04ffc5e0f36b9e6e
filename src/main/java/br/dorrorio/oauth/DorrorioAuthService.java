package br.dorrorio.oauth;

import br.dorrorio.core.ConfigHelper;
import br.dorrorio.core.wrappers.CategoriaWrapper;
import br.dorrorio.core.wrappers.RecursoWrapper;
import br.dorrorio.exception.ServiceValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente OAuth 2 (authorization code) do servidor de autenticação central (Sentinela).
 * O endereço do servidor, o client id e o secret vêm das configurações.
 */
public class DorrorioAuthService {

    private String servidor = ConfigHelper.get().getString("sso.url");
    private String clientId = ConfigHelper.get().getString("sso.clientId");
    private String clientSecret = ConfigHelper.get().getString("sso.clientSecret");

    public String getClientId() {
        return clientId;
    }

    /**
     * @return a URL do servidor onde o usuário se autentica e de onde volta a redirectUri com o código
     */
    public String getRedirectLoginUrl(String redirectUri) {
        return servidor + "/oauth/authorize?response_type=code&client_id=" + codificar(clientId)
            + "&redirect_uri=" + codificar(redirectUri);
    }

    /**
     * Troca o código de autorização pelo token de acesso
     */
    public String getAccessTokenByCode(String code, String redirectUri) throws ServiceValidationException {
        String credenciais = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes());
        String corpo = "grant_type=authorization_code&code=" + codificar(code) + "&redirect_uri=" + codificar(redirectUri);
        return new JSONObject(requisitar("/oauth/token", "Basic " + credenciais, corpo)).getString("access_token");
    }

    /**
     * @return o usuário do token: {principal:{username, authorities:[{authority}]}, details:{idUsuario, nome}}
     */
    public JSONObject getUser(String token, boolean detalhes) throws ServiceValidationException {
        return new JSONObject(requisitar("/user?details=" + detalhes, "Bearer " + token, null));
    }

    /**
     * @return o perfil (categoria) de um papel do usuário do token, com seus recursos
     */
    public CategoriaWrapper getCategoriaByRole(String role, String token) throws ServiceValidationException {
        JSONObject categoria = new JSONObject(requisitar("/categoria?role=" + codificar(role), "Bearer " + token, null));
        List<RecursoWrapper> recursos = new ArrayList<RecursoWrapper>();
        JSONArray arrayRecursos = categoria.getJSONArray("recursos");
        for (int i = 0; i < arrayRecursos.length(); i++) {
            recursos.add(new RecursoWrapper(arrayRecursos.getString(i)));
        }
        return new CategoriaWrapper(role, categoria.getString("nome"), recursos);
    }

    /**
     * Faz a requisição ao servidor (POST quando há corpo) e devolve a resposta
     */
    private String requisitar(String caminho, String autorizacao, String corpo) throws ServiceValidationException {
        try {
            HttpURLConnection conexao = (HttpURLConnection) new URL(servidor + caminho).openConnection();
            conexao.setRequestProperty("Authorization", autorizacao);
            if (corpo != null) {
                conexao.setDoOutput(true);
                conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conexao.getOutputStream();
                out.write(corpo.getBytes("UTF-8"));
                out.close();
            }
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ServiceValidationException("O servidor de autenticação recusou " + caminho + ": HTTP "
                    + conexao.getResponseCode());
            }
            Scanner scanner = new Scanner(conexao.getInputStream(), "UTF-8").useDelimiter("\\A");
            String resposta = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return resposta;
        } catch (IOException e) {
            throw new ServiceValidationException("Falha na comunicação com o servidor de autenticação", e);
        }
    }

    private static String codificar(String valor) {
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
