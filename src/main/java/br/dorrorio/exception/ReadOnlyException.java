package br.dorrorio.exception;

/**
 * Tentativa de alteração quando o sistema só permite leitura; a mensagem é mostrada ao usuário
 */
public class ReadOnlyException extends RuntimeException {

    public ReadOnlyException(String message) {
        super(message);
    }
}
