/*
 * Checks that the Spring context started through JobTestBase holds exactly one bean for each
 * listed service interface and for the talent-mapping DAO. It also checks that a TalentMapping
 * saved through the DAO reads back by id from MariaDB and appears in the full list.
 */
package cn.vallavio.commonbusiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.vallavio.commonbusiness.base.mybatisplus.entity.TalentMapping;
import cn.vallavio.commonbusiness.base.mybatisplus.service.ITalentMappingDAO;
import cn.vallavio.commonbusiness.base.service.IAdvertisementService;
import cn.vallavio.commonbusiness.base.service.IContentBusinessService;
import cn.vallavio.commonbusiness.base.service.IHomeBusinessService;
import cn.vallavio.commonbusiness.base.service.IMessageService;
import cn.vallavio.commonbusiness.base.service.ITopicBusinessService;
import cn.vallavio.commonbusiness.base.service.NoteBusinessService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ApplicationTest extends JobTestBase {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ITalentMappingDAO talentMappingDAO;

    @Test
    void contextHoldsEveryServiceBeanAndTheDao() {
        List<Class<?>> types = List.of(IHomeBusinessService.class, IContentBusinessService.class,
            IAdvertisementService.class, ITopicBusinessService.class, IMessageService.class, NoteBusinessService.class,
            ITalentMappingDAO.class);
        // getBeansOfType also counts implementations, so a second bean implementing any of these
        // types fails the assertion labelled with that type's name.
        types.forEach(type -> assertEquals(1, context.getBeansOfType(type).size(), type.getName()));
    }

    @Test
    void savedTalentMappingReadsBackFromMariaDbAndIsListed() {
        TalentMapping mapping = new TalentMapping();
        // Rows persist in the real database, so a nanoTime passport id keeps each run's row apart
        // from earlier ones.
        mapping.setPassportId(System.nanoTime());
        assertTrue(talentMappingDAO.save(mapping));

        // getId is read after save, so this relies on save filling in the generated id on the same
        // object.
        assertEquals(mapping.getPassportId(), talentMappingDAO.getById(mapping.getId()).getPassportId());
        assertTrue(talentMappingDAO.list().stream().anyMatch(row -> row.getId().equals(mapping.getId())));
    }
}
