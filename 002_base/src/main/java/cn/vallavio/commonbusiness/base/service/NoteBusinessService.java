/*
 * Builds a note's detail for a viewer. The note's title, text and images are fetched by id through
 * HomeBusinessService's content batch call and copied into a ContentDetailVO with the author's id
 * and icon. ContentBusinessService then adds the author's nickname and the viewer-dependent state,
 * and returns the finished view.
 */
package cn.vallavio.commonbusiness.base.service;

import cn.vallavio.commonbusiness.base.service.impl.ContentBusinessService;
import cn.vallavio.commonbusiness.base.service.impl.HomeBusinessService;
import cn.vallavio.commonbusiness.base.vo.ContentDetailVO;
import cn.vallavio.nbbaby.common.enums.SocialTypeEnum;
import cn.vallavio.nbbaby.common.utils.UserUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 笔记服务
 */
@Service
public class NoteBusinessService {

    @Autowired
    private HomeBusinessService homeBusinessService;

    @Autowired
    private ContentBusinessService contentBusinessService;

    /**
     * 笔记详情: title, text and images from the connect system's content batch, the author, and
     * the viewer's like, collect and follow state. null when the note is not found.
     */
    public ContentDetailVO findNoteDetail(long passportId, Long noteId, long fromId, String commonSessionId) {
        // The batch call takes a list of requests; here there is one, with the note id sent as a
        // string and fromId as the userId.
        JSONObject param = new JSONObject().fluentPut("noteId", String.valueOf(noteId)).fluentPut("userId", fromId);
        JSONObject data = homeBusinessService.postJSONReturnData(
            homeBusinessService.CONNECT_API_BASE + homeBusinessService.CONTENT_BATCH_URI, Collections.singletonList(param));
        // The answer is keyed by the same string id that was sent. A null answer and a missing key
        // both end in null.
        JSONObject note = data != null ? data.getJSONObject(String.valueOf(noteId)) : null;
        if (note == null) {
            return null;
        }
        ContentDetailVO vo = new ContentDetailVO();
        vo.setSourceId(String.valueOf(noteId));
        // Notes are fixed at content type 1, and their social type is derived from baby type 1.
        vo.setContentType(1);
        vo.setSocialType(SocialTypeEnum.getSocialTypeByBabyType(1));
        vo.setTitle(note.getString("title"));
        vo.setContent(note.getString("content"));
        JSONArray images = note.getJSONArray("images");
        // A note with no images gets an empty list rather than null.
        vo.setImages(images != null ? images.toJavaList(String.class) : Collections.emptyList());
        vo.setFromId(fromId);
        vo.setFromIcon(UserUtil.getGravatar(fromId));
        contentBusinessService.installUserNickName(vo, fromId);
        // The VO must already carry the author fields set above when it is handed over for the
        // viewer's like, collect and follow state.
        return contentBusinessService.buildContentDetailVOWithDynamic(passportId, vo);
    }
}
