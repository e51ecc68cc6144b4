/*
 * Runs MainCriptoParam.main against the mail server without the SEFAZ simulator. It checks how a
 * run handles a failed login, attachments that are not XML, and XML that is invalid or has no
 * protocol.
 */
package xmlloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/* Partida, caixa de correio e anexos XML, pelo MainCriptoParam.main com o GreenMail */
class MainCriptoParamTest
{
    @Test
    void senhaImapErradaRegistraErroEEncerraSemAbrirPasta() throws Exception
    {
        Ambiente amb = new Ambiente("errada", Ambiente.SENHA, "1");
        amb.envia("NF-e", "nota.xml", "<nada/>");
        amb.executa();

        String log = amb.log();
        // A wrong IMAP password still opens and closes the log, and the last line ends with the
        // closing text and nothing after it.
        assertTrue(log.contains("Início do processamento"), log);
        assertTrue(log.contains("AuthenticationFailedException"), log);
        assertTrue(log.contains("user id fiscal"), log);
        assertTrue(log.trim().endsWith("Fim do processamento"), log);
        // The message stays unread and nothing is saved.
        assertFalse(amb.lida("NF-e"));
        assertEquals(0, amb.Salva.list().length);
    }

    @Test
    void salvaAnexosDasMensagensNaoLidas() throws Exception
    {
        Ambiente amb = new Ambiente("senha", Ambiente.SENHA, "1");
        // The PDF and the plain body are skipped, but the message is still marked read.
        amb.envia("Foto", null, "Segue a foto", "foto do cliente.pdf", "%PDF-1.4");
        amb.envia("Nota", "pasta/nota fiscal.xml", "texto que não é XML");
        amb.envia("Simples", "mensagem sem anexos");
        amb.executa();

        assertTrue(amb.lida("Foto"));
        assertArrayEquals(new String[0], amb.Salva.list());
        // The folder part of the name is dropped and the space becomes an underscore, giving
        // INVALIDO_I_nota_fiscal.xml.
        assertArrayEquals(new String[] {"INVALIDO_I_nota_fiscal.xml"}, amb.Erro.list());
        assertTrue(amb.log().contains("Simples - Esta mensagem está com formatação errada!"), amb.log());
    }

    @Test
    void separaXmlInvalidoESemProtocolo() throws Exception
    {
        Ambiente amb = new Ambiente("senha", Ambiente.SENHA, "1");
        amb.envia("Pedido", "pedido.xml", "<pedido><numero>1</numero></pedido>");
        amb.envia("Sem protocolo", "semprot.xml", "<nfeProc><NFe><infNFe><ide><serie>1</serie></ide></infNFe></NFe></nfeProc>");
        amb.executa();

        assertTrue(amb.lida("Pedido"));
        // The rejected file keeps its content unchanged; an nfeProc without protNFe gets the
        // ARQ_NAO_VALID_SRF_ prefix instead of INVALIDO_.
        assertEquals("<pedido><numero>1</numero></pedido>", Files.readString(new File(amb.Erro, "INVALIDO_I_pedido.xml").toPath()).trim());
        assertTrue(new File(amb.Erro, "ARQ_NAO_VALID_SRF_I_semprot.xml").exists());
        assertEquals(2, amb.Erro.list().length);
    }
}
