/*
 * Runs the program with each NF-e or CT-e attachment checked against the simulator. The
 * simulator's data lines are keyed by access key for situation queries and by UF code for status
 * queries. The asserts tie each answer to a folder, a file prefix, the read flag and a log line.
 */
package xmlloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/* NF-e com o certificado A1 e CT-e, pelo MainCriptoParam.main com o GreenMail e o simulador da SEFAZ */
class SefazTest
{
    /**
     * Builds a 44-character key from parts of 2+4+14+2+3+9+1+8+1 characters. For example,
     * chave("31", "55", 1) starts with 31, the UF code that Envia takes with substring(0, 2) to
     * pick the address, and has 000000001 at positions 26 to 34.
     */
    static String chave(String cUF, String cModelo, int nNumero)
    {
        return cUF + "2601" + "00000000000191" + cModelo + "001" + String.format("%09d", nNumero) + "1" + "00000001" + "5";
    }

    @Test
    void nfeA1PelaSituacaoDaChave() throws Exception
    {
        Ambiente amb = new Ambiente("senha", Ambiente.SENHA, "1");
        // Key 1 is answered 100 and saved as NFE_I_a.xml. Key 2 is not listed, so it gets 217 and
        // goes to the error folder as NFE_NAUTORIZ_I_b.xml. Key 3 gets 999, and its message stays
        // unread with no file.
        amb.sefaz(chave("31", "55", 1) + " 100 Autorizado o uso da NF-e", chave("31", "55", 3) + " 999 Rejeição: Erro não catalogado");
        amb.envia("Autorizada", "a.xml", Ambiente.nfe(chave("31", "55", 1)));
        amb.envia("Desconhecida", "b.xml", Ambiente.nfe(chave("31", "55", 2)));
        amb.envia("Erro SEFAZ", "c.xml", Ambiente.nfe(chave("31", "55", 3)));
        amb.executa();

        assertArrayEquals(new String[] {"NFE_I_a.xml"}, amb.Salva.list());
        assertArrayEquals(new String[] {"NFE_NAUTORIZ_I_b.xml"}, amb.Erro.list());
        assertTrue(amb.lida("Autorizada"));
        assertTrue(amb.lida("Desconhecida"));
        assertFalse(amb.lida("Erro SEFAZ"));
        assertTrue(amb.log().contains("Situação NFe: 217 - Rejeição: NF-e não consta na base de dados da SEFAZ"), amb.log());
    }

    @Test
    void nfeA1ComServicoIndisponivelFicaNaoLida() throws Exception
    {
        Ambiente amb = new Ambiente("senha", Ambiente.SENHA, "1");
        // Lines keyed by UF code answer the status query. SP with 108 is logged as unavailable,
        // and BA with 280 is logged only by its reason. In both cases no file is written and the
        // message stays unread.
        amb.sefaz("35 108 Serviço Paralisado Momentaneamente (curto prazo)", "29 280 Rejeição: Certificado Transmissor inválido");
        amb.envia("SP", "sp.xml", Ambiente.nfe(chave("35", "55", 1)));
        amb.envia("BA", "ba.xml", Ambiente.nfe(chave("29", "55", 1)));
        amb.executa();

        assertArrayEquals(new String[0], amb.Salva.list());
        assertArrayEquals(new String[0], amb.Erro.list());
        assertFalse(amb.lida("SP"));
        assertFalse(amb.lida("BA"));
        String log = amb.log();
        assertTrue(log.contains("Serviço NFE Indisponível SEFAZ SP"), log);
        assertTrue(log.contains("Rejeição: Certificado Transmissor inválido"), log);
        assertFalse(log.contains("Serviço NFE Indisponível SEFAZ BA"), log);
    }

    @Test
    void cteA1PeloStatusESituacao() throws Exception
    {
        Ambiente amb = new Ambiente("senha", Ambiente.SENHA, "1");
        // CT-e follows the same rules: 100 saves CTE_I_a.xml, an unlisted key gets the CT-e 217
        // text, and SP's 108 status leaves that message unread.
        amb.sefaz(chave("31", "57", 1) + " 100 Autorizado o uso do CT-e", "35 108 Serviço Paralisado Momentaneamente (curto prazo)");
        amb.envia("Autorizado", "a.xml", Ambiente.cte(chave("31", "57", 1)));
        amb.envia("Desconhecido", "b.xml", Ambiente.cte(chave("31", "57", 2)));
        amb.envia("SP", "c.xml", Ambiente.cte(chave("35", "57", 1)));
        amb.executa();

        assertArrayEquals(new String[] {"CTE_I_a.xml"}, amb.Salva.list());
        assertArrayEquals(new String[] {"CTE_NAUTORIZ_I_b.xml"}, amb.Erro.list());
        assertTrue(amb.lida("Autorizado"));
        assertFalse(amb.lida("SP"));
        assertTrue(amb.log().contains("Situação CTe: 217 - Rejeição: CT-e não consta na base de dados da SEFAZ"), amb.log());
        assertTrue(amb.log().contains("Serviço CTe Indisponível SEFAZ SP"), amb.log());
    }

    /* Um rodape sem nome de arquivo depois do anexo nao e gravado com o nome do anexo */
    @Test
    void parteSemNomeNaoHerdaONomeDoAnexo() throws Exception
    {
        Ambiente amb = new Ambiente("senha", Ambiente.SENHA, "1");
        amb.sefaz(chave("31", "55", 3) + " 999 Rejeição: Erro não catalogado");
        amb.envia("Com rodape", "nota.xml", Ambiente.nfe(chave("31", "55", 3)), null, "-- enviado pela lista fiscal");
        amb.executa();

        // With key 3 answered 999, neither folder gets a file, not even one for the footer, and
        // the message stays unread.
        assertArrayEquals(new String[0], amb.Erro.list());
        assertArrayEquals(new String[0], amb.Salva.list());
        assertFalse(amb.lida("Com rodape"));
    }
}
