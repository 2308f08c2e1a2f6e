/*
 * Builds content detail and content list views by querying the content service, social service,
 * comment service, user center and talent service, then merging the results into ContentDetailVO,
 * ContentVO and FollowVO objects. A detail view is built in two halves. The static half holds
 * author, counts, images, topics, video data and body text, and is cached through RedisClient. The
 * dynamic half holds the viewer's like, collect and follow flags and is recomputed on every call.
 * Short videos are read in pages of 100, kept only when videoType is 2, shuffled, and on page 1
 * the requested id is moved to the front. A recursive paging job pre-fills the per-video cache
 * entries that the list path reads, and author nicknames, content totals and like totals are also
 * cached per author.
 */
package cn.vallavio.commonbusiness.base.service.impl;

import cn.vallavio.commonbusiness.base.bean.req.ContentDetailReq;
import cn.vallavio.commonbusiness.base.service.IContentBusinessService;
import cn.vallavio.commonbusiness.base.service.NoteBusinessService;
import cn.vallavio.commonbusiness.base.util.RedisKey;
import cn.vallavio.commonbusiness.base.vo.ContentDetailVO;
import cn.vallavio.commonbusiness.base.vo.ContentVO;
import cn.vallavio.commonbusiness.base.vo.FollowVO;
import cn.vallavio.nbbaby.common.api.UserInfoFromUC;
import cn.vallavio.nbbaby.common.api.content.ContentApi;
import cn.vallavio.nbbaby.common.api.content.ContentTestApi;
import cn.vallavio.nbbaby.common.api.content.PersonalListApi;
import cn.vallavio.nbbaby.common.api.pgc.PgcApi;
import cn.vallavio.nbbaby.common.api.rsp.TalentVO;
import cn.vallavio.nbbaby.common.api.social.CommentApi;
import cn.vallavio.nbbaby.common.api.social.SocialApi;
import cn.vallavio.nbbaby.common.api.social.TopicApi;
import cn.vallavio.nbbaby.common.enums.ContentTypeEnum;
import cn.vallavio.nbbaby.common.enums.SocialTypeEnum;
import cn.vallavio.nbbaby.common.enums.StatusEnum;
import cn.vallavio.nbbaby.common.redis.RedisClient;
import cn.vallavio.nbbaby.common.redis.UserRedis;
import cn.vallavio.nbbaby.common.rest.RespResult;
import cn.vallavio.nbbaby.common.utils.CollectionUtils;
import cn.vallavio.nbbaby.common.utils.DateUtils;
import cn.vallavio.nbbaby.common.utils.H5Utils;
import cn.vallavio.nbbaby.common.utils.HtmlUtils;
import cn.vallavio.nbbaby.common.utils.HttpClient;
import cn.vallavio.nbbaby.common.utils.HttpResult;
import cn.vallavio.nbbaby.common.utils.ImageUtil;
import cn.vallavio.nbbaby.common.utils.NumberUtils;
import cn.vallavio.nbbaby.common.utils.StringUtils;
import cn.vallavio.nbbaby.common.utils.UserUtil;
import cn.vallavio.nbbaby.common.utils.web.WebClientUtil;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * 内容服务
 */
@Service
public class ContentBusinessService implements IContentBusinessService {

	private static final Logger log = LoggerFactory.getLogger(ContentBusinessService.class);

	/**
	 * Each of these properties defaults to an empty string when it is not configured.
	 */
	@Value("${content-sys.content-detail-uri:}")
	public String CONTENT_DETAIL_URI;
	@Value("${content-sys.api-base-url:}")
	public String CONTENT_API_BASE;
	@Value("${face-sys.face-url:}")
	public String FACE_URL;
	/**
	 * Base prefix for the four admin status-update endpoints posted to by cancelConstrant.
	 */
	@Value("${content-sys.api-vallavio-url:}")
	public String CONTENT_VALLAVIO_API;
	/**
	 * Used as a String.format pattern with site, biz, contentId and sourceId passed in that order,
	 * both for list items and for single details.
	 */
	@Value("${front-config.short-video-share-url:}")
	public String SHORT_VIDEO_SHARE_URL;
	/**
	 * Target of the PATCH request sent by videoContentFakeData.
	 */
	@Value("${video-sys.videos-url:http://videoadmin.example/api/videos}")
	public String VIDEO_ADMIN_VIDEOS_URL;

	@Autowired
	private ContentApi contentApi;
	@Autowired
	private ContentTestApi contentTestApi;
	@Autowired
	private SocialApi socialApi;
	@Autowired
	private CommentApi commentApi;
	@Autowired
	private UserInfoFromUC userInfoFromUC;
	@Autowired
	private NoteBusinessService noteBusinessService;
	@Autowired
	PgcApi pgcApi;

	@Autowired
	PersonalListApi personalListApi;

	@Autowired
	TopicApi topicApi;

	/**
	 * A non-null contentId always wins, even when sourceId is also given, and it goes through
	 * findContent and the deprecated single-pass builder. A sourceId alone is served only for
	 * babyType 1, as a note detail. Any other combination returns null.
	 */
	@Override
	public ContentDetailVO getContentDetail(String sourceId, String contentId, int babyType, long passportId, String site, String biz, long fromId, String commonSessionId) {

		// 从CMS获取内容
		if(contentId != null){
			// The request carries only id, type, site and biz, which is all that findContent reads
			// from it.
			ContentDetailReq req = new ContentDetailReq();
			req.setContentId(contentId);
			req.setContentType(babyType);
			req.setSite(site);
			req.setBiz(biz);
			JSONObject content = this.findContent(req);
			return buildContentDetailVO(content, passportId, babyType);
		} else if(sourceId != null && babyType == 1) {	// 笔记详情
			// Long.valueOf throws NumberFormatException when sourceId is not a decimal long.
			return noteBusinessService.findNoteDetail(passportId, Long.valueOf(sourceId), fromId, commonSessionId);
		}
		return null;
	}

	/**
	 * Posts {ids: sourceId, checkStatus: -1} to the admin endpoint chosen by babyType 1 to 4, and
	 * other values send nothing. The post results are not inspected, so success is returned for
	 * every babyType that does not throw. A null babyType throws NullPointerException when it is
	 * unboxed for the switch.
	 */
	@Override
	public RespResult cancelConstrant(Integer babyType, String sourceId) {
		JSONObject map = new JSONObject();
		map.fluentPut("ids", sourceId);
		map.fluentPut("checkStatus", -1);
		switch(babyType){
			case 1:
				WebClientUtil.doPostWithBody(CONTENT_VALLAVIO_API + "/content-syn/article-content-admin/admin/article/update-status", map);

				break;
			case 2:
				WebClientUtil.doPostWithBody(CONTENT_VALLAVIO_API + "/content-syn/topic-content-admin/admin/topic/update-status", map);

				break;
			case 3:
				WebClientUtil.doPostWithBody(CONTENT_VALLAVIO_API + "/content-syn/question-content-admin/admin/answer/update-status", map);

				break;
			case 4:
				WebClientUtil.doPostWithBody(CONTENT_VALLAVIO_API + "/content-syn/video-content-admin/admin/video/update-status", map);

				break;
		}
		return RespResult.success();
	}

	@Override
	public ContentDetailVO getContentDetailV531(ContentDetailReq req) {
		// One cache key is used per contentId, so every viewer of the same content shares the
		// static half.
		String key = RedisKey.getContentDetailKey(req.getContentId());
		// 先从cache获取数据
		ContentDetailVO contentDetailVO = (ContentDetailVO) RedisClient.get(key);
		if(Objects.isNull(contentDetailVO)){
			contentDetailVO = this.getStaticData(req);
			// A content the content service does not return gives null, which is not cached.
			if(Objects.isNull(contentDetailVO)){
				return null;
			}

			// Only the non-null static half is stored, with setMin and the value 5.
			RedisClient.setMin(key, contentDetailVO, 5);
		}
		// The flags run after the cache read or write, so every call, hit or miss, recomputes them
		// for req.getUid().
		contentDetailVO = buildContentDetailVOWithDynamic(req.getUid(), contentDetailVO);
		return contentDetailVO;
	}


	/**
	 * Static build plus share url. installShareUrl needs the raw content JSON for its metaData, so
	 * it runs here instead of inside buildContentDetailVOWithStatic.
	 */
	public ContentDetailVO getStaticData(ContentDetailReq req){

		JSONObject content = this.findContent(req);
		ContentDetailVO contentDetailVO = buildContentDetailVOWithStatic(content, req);
		if(Objects.isNull(contentDetailVO)){
			return null;
		}

		// installShareUrl first resets shareUrl to "", so a content that is not a short video or a
		// note ends with an empty link.
		this.installShareUrl(content, contentDetailVO);
		return contentDetailVO;
	}

	/**
	 * Fetches the static views for one page of short videos, then adds the viewer flags and a
	 * share url to each. A null or empty list is returned as is, without building a new list.
	 */
	@Override
	public List<ContentDetailVO> getShortVideoDetailList(ContentDetailReq req, Integer pageNo, String contentId){

		List<ContentDetailVO> list = this.getShortVideoStaticData(req, pageNo, contentId);
		if(Objects.isNull(list) || list.isEmpty()){
			return list;
		}
		List<ContentDetailVO> response = new ArrayList<>();
		for (ContentDetailVO contentDetailVO : list){
			contentDetailVO = buildContentDetailVOWithDynamic(req.getUid(), contentDetailVO);
			// Unlike installShareUrl, no videoType or noteSource check is made here, because every
			// item comes from getShortVideos.
			String shareUrl = String.format(SHORT_VIDEO_SHARE_URL,contentDetailVO.getSite(),contentDetailVO.getBiz(),contentDetailVO.getContentId(),contentDetailVO.getSourceId());
			log.info("获取短视频详情列表::shareUrl = {}", shareUrl);
			contentDetailVO.setShareUrl(StringUtils.isNotBlank(shareUrl) ? shareUrl : "");
			response.add(contentDetailVO);
		}
		return response;
	}


	/**
	 * Turns one page from getShortVideos into static views, reading each from the per-video cache
	 * entry that setShortVideoCacheByScheduleJob also writes. The result keeps the order of
	 * hitList, including the requested video at the head on page 1.
	 */
	public List<ContentDetailVO> getShortVideoStaticData(ContentDetailReq req, Integer pageNo, String contentId){

		List<ContentDetailVO> list = new ArrayList<>();
		JSONArray hitList = getShortVideos(pageNo, contentId);
		if(Objects.isNull(hitList) || hitList.isEmpty()){
			return list;
		}

		for (Object o : hitList) {
			JSONObject contentJosn = (JSONObject) o;

			// 先从cache获取数据
			ContentDetailVO contentDetailVO = null;

			// The read key uses the JSON "id" and the write key uses vo.getContentId(). Both are
			// the same value, because buildContentDetailVOWithStatic copies "id" into contentId.
			String contentDetailStr = (String) RedisClient.get("setShortVideoCacheByScheduleJob_contentId_" + contentJosn.getString("id"));
			contentDetailVO = JSON.parseObject(contentDetailStr, ContentDetailVO.class);

			if(Objects.isNull(contentDetailVO)){
				// Items in hitList are non-null and non-empty, since getShortVideos filters them,
				// so the builder returns a VO here.
				contentDetailVO = buildContentDetailVOWithStatic(contentJosn, req);

				dealWithImage(contentDetailVO);

				// The cache is written before the unescape below, so the stored JSON keeps the
				// escaped HTML, and each read, hit or miss, unescapes it again.
				RedisClient.set("setShortVideoCacheByScheduleJob_contentId_" + contentDetailVO.getContentId(), JSON.toJSONString(contentDetailVO), 3600L);
			}
			// Blank content becomes "", and anything else has its HTML entities unescaped, for
			// example &amp; becomes &.
			contentDetailVO.setContent(StringUtils.isNotBlank(contentDetailVO.getContent()) ? StringEscapeUtils.unescapeHtml(contentDetailVO.getContent()) : "");

			if(Objects.nonNull(contentDetailVO)){
				list.add(contentDetailVO);
			}
		}

		return list;
	}

	/**
	 * Pre-fills the per-video cache one page at a time and recurses on pageNo + 1. It stops at the
	 * first page with no videoType-2 items, which includes a non-empty page whose items are all of
	 * other types. The recursion depth equals the number of pages read, for example pages 1, 2 and
	 * 3 followed by an empty page 4 give four nested calls.
	 */
	public void setShortVideoCacheByScheduleJob(Integer pageNo){

		JSONArray hitList = getShortVideos(pageNo, null);
		if(Objects.isNull(hitList) || hitList.isEmpty()){
			return ;
		}

		ContentDetailReq contentDetailReq;
		for (Object o : hitList) {
			JSONObject contentJson = (JSONObject) o;
			contentDetailReq = new ContentDetailReq();
			// Every entry is built as content type 10, so installVideoInfo fills the video block
			// and the body falls back to the summary.
			contentDetailReq.setContentType(10);

			ContentDetailVO contentDetailVO = buildContentDetailVOWithStatic(contentJson, contentDetailReq);
			if(Objects.isNull(contentDetailVO)){
				continue;
			}

			// Trimmed to one cover image before caching, the same as on the read path.
			dealWithImage(contentDetailVO);

			String key = "setShortVideoCacheByScheduleJob_contentId_" + contentDetailVO.getContentId();
			RedisClient.set(key, JSON.toJSONString(contentDetailVO), 3600L);
		}
		pageNo++;
		setShortVideoCacheByScheduleJob(pageNo);
	}

	/**
	 * Replaces the image list with one derived cover, taken from the first image that starts with
	 * the media host prefix and contains "_". The part from the last "_" up to the extension is
	 * removed, so a name like abc_720.jpg becomes abc.jpg. When no image matches, the list is left
	 * unchanged.
	 */
	public void dealWithImage(ContentDetailVO contentDetailVO){
		List<String> contentImgs = contentDetailVO.getImages();
		if(Objects.nonNull(contentImgs) && !contentImgs.isEmpty()){

			for (String img : contentDetailVO.getImages()){
				// 获取图片封面图
				if(img.startsWith("https://img.media.example") && img.contains("_")){
					// The suffix keeps the dot, so prefix + suffix rejoins the base name and the
					// extension.
					String suffix = img.substring(img.lastIndexOf("."));

					String prefix = img.substring(0, img.lastIndexOf("_"));

					String coverImg =  prefix + suffix;

					coverImg = StringUtils.isBlank(coverImg) ? img : coverImg;
					// setImages is called inside the loop, and the break right after it is what
					// stops the loop from continuing over a replaced list.
					contentDetailVO.setImages(Arrays.asList(coverImg));
					break;
				}
			}
		}
	}

	/**
	 * Asks pageContent for a page of one item filtered by this single contentId, type, site and
	 * biz, and returns that item. It returns null when the "content" array is empty or missing.
	 */
	public JSONObject findContent(ContentDetailReq req) {
		JSONObject params = new JSONObject();
		params.put("pageNo", 1);
		params.put("pageSize", 1);
		params.put("contentIds", Arrays.asList(req.getContentId()));
		params.put("babyType", req.getContentType());
		params.put("site", req.getSite());
		params.put("biz", req.getBiz());
		
		JSONObject pageContent = contentApi.pageContent(params);
		JSONArray contentArr = pageContent.getJSONArray("content");
		return CollectionUtils.isNotEmpty(contentArr) ? (JSONObject) contentArr.get(0) : null;
	}
	
	/**
	 * Same query as findContent, but sent through contentTestApi.pageContentTokenTest with loose
	 * arguments instead of a request object.
	 */
	public JSONObject findContentTest(String contentId, int babyType, String site, String biz){
		JSONObject params = new JSONObject();
		params.put("pageNo", 1);
		params.put("pageSize", 1);
		params.put("contentIds", Arrays.asList(contentId));
		params.put("babyType", babyType);
		params.put("site", site);
		params.put("biz", biz);
		
		JSONObject pageContent = contentTestApi.pageContentTokenTest(params);
		JSONArray contentArr = pageContent.getJSONArray("content");
		return CollectionUtils.isNotEmpty(contentArr) ? (JSONObject) contentArr.get(0) : null;
	}

	/**
	 * 获取短视频列表并随机打乱，第一页时将传入contentId的短视频放到头部
	 * @param pageNo
	 * @param contentId
	 * @return
	 */
	public JSONArray getShortVideos(Integer pageNo, String contentId){

		JSONObject param = new JSONObject();
		param.fluentPut("pageNo", pageNo);
		// A page holds at most 100 raw items, and fewer survive the filter below. Page numbers are
		// passed straight to the content service.
		param.fluentPut("pageSize", 100);

		JSONObject videos = contentApi.pageVideo(param);
		JSONArray hitList = videos.getJSONArray("content");

		JSONArray response = new JSONArray();
		// Items are kept only when they are non-empty, have non-empty metaData and have videoType
		// equal to 2. Of 100 raw items with 30 of type 2, 30 are returned, in shuffled order.
		for (Object item : hitList){
			JSONObject jsonObj = (JSONObject)item;
			if(Objects.isNull(jsonObj) || jsonObj.isEmpty()){
				continue;
			}

			JSONObject metaData = jsonObj.getJSONObject("metaData");
			if(Objects.isNull(metaData) || metaData.isEmpty()){
				continue;
			}
			Integer videoType = metaData.getInteger("videoType");
			Integer noteSource = metaData.getInteger("noteSource");//笔记来源,根据此参数区分短视频与笔记
			if(Objects.isNull(videoType) || videoType != 2){
				continue;
			}
			response.add(jsonObj);
		}

		if(Objects.isNull(response) || response.isEmpty()){
			return response;
		}

		// 每次随机打乱List的顺序
		Collections.shuffle(response);

		// Pinning is done only on page 1 with a non-blank contentId. The requested item is looked
		// up by ids rather than found in the shuffled page.
		if(pageNo == 1 && StringUtils.isNotBlank(contentId)){
			JSONObject contentParam = new JSONObject();
			contentParam.fluentPut("pageNo", pageNo);
			// The requested content is fetched by ids on page 1 only, and only when one is given.
			// Its videoType is not checked.
			contentParam.fluentPut("pageSize", 10);
			contentParam.fluentPut("ids", contentId);

			JSONObject filterVideos = contentApi.pageVideo(contentParam);
			JSONArray filterHitList = filterVideos.getJSONArray("content");
			if(Objects.isNull(filterHitList) || filterHitList.isEmpty()){
				return response;
			}
			JSONObject filterFirstJsonObject = filterHitList.getJSONObject(0);
			if(Objects.isNull(filterFirstJsonObject) || filterFirstJsonObject.isEmpty()){
				return response;
			}
			// Any copy of the requested id already in the page is removed before the lookup result
			// is inserted at index 0, so it appears only once. For example, [B, A, C] with
			// contentId A becomes [A, B, C].
			response.removeIf(item -> contentId.equals(((JSONObject) item).getString("id")));
			response.add(0,filterFirstJsonObject);
		}

		return response;
	}

	/**
	 * The link is set when videoType is 2, or when videoType is present and noteSource is 1.
	 * Unlike the topic choice in buildContentDetailVOWithStatic, a missing videoType ends here
	 * even when noteSource is 1.
	 */
	public void installShareUrl(JSONObject contentJosn,  ContentDetailVO contentDetailVO){

		contentDetailVO.setShareUrl("");
		if(Objects.isNull(contentJosn) || contentJosn.isEmpty()){
			return ;
		}

		JSONObject metaData = contentJosn.getJSONObject("metaData");
		if(Objects.isNull(metaData) || metaData.isEmpty()){
			return ;
		}

		Integer videoType = metaData.getInteger("videoType");
		Integer noteSource = metaData.getInteger("noteSource");//笔记来源,根据此参数区分短视频与笔记
		if(Objects.isNull(videoType)){
			return ;
		}
		if(videoType != 2 && ((Objects.isNull(noteSource) || noteSource != 1))){
			return ;
		}
		String shareUrl = String.format(SHORT_VIDEO_SHARE_URL, contentDetailVO.getSite(), contentDetailVO.getBiz(), contentDetailVO.getContentId(), contentDetailVO.getSourceId());

		log.info("组装内容详情页分享链接::shareUrl = {}", shareUrl);
		contentDetailVO.setShareUrl(StringUtils.isNotBlank(shareUrl) ? shareUrl : "");
	}

	/**
	 * Single-pass builder that mixes the static and the dynamic fields into one VO. Unlike the
	 * static path, fromId becomes null and fromIcon becomes "" when there is no author, and the
	 * nickname lookup is done inline. It returns null for null content.
	 */
	@Deprecated
	private ContentDetailVO buildContentDetailVO(JSONObject contentJson, Long passportId, int babyType) {
		if(contentJson == null){
			return null;
		}
		List<JSONObject> articleInfoArr = new ArrayList<JSONObject>();
		// Long.valueOf throws NumberFormatException for a null or non-numeric referId. It is
		// caught, so the list stays empty and the social calls below still run with it.
		try{
            JSONObject jo = new JSONObject();
            jo.put("sourceId", Long.valueOf(contentJson.getString("referId")));
            jo.put("sourceType", SocialTypeEnum.getSocialTypeByBabyType(babyType));
            jo.put("siteId", 1);
            articleInfoArr.add(jo);
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
		
		// The viewer's agree and collect flags are looked up only for a positive passportId.
		// Otherwise both flags end up false.
		JSONArray actionArr = passportId != null && passportId > 0 ? socialApi.listActionData(passportId,articleInfoArr) : new JSONArray();
		JSONObject action = CollectionUtils.isEmpty(actionArr) ? null : (JSONObject) actionArr.get(0);

		// 获取互动信息
		JSONArray actionCountArr = socialApi.listActionCountData(articleInfoArr);
		JSONObject actionCountWarpper = CollectionUtils.isEmpty(actionCountArr) ? null : (JSONObject) actionCountArr.get(0);
		// The counts come from the "article" object of the first wrapper returned, and are null
		// when either level is missing.
		JSONObject actionCount = actionCountWarpper != null ? actionCountWarpper.getJSONObject("article") : null;
		
		ContentDetailVO vo = new ContentDetailVO();
		vo.setBiz(contentJson.getString("biz"));
		vo.setSite(contentJson.getString("site"));
		vo.setHadLike(action != null ? action.getBooleanValue("isAgree") : false);
		vo.setHadCollect(action != null ?action.getBooleanValue("isCollect") : false);
		
		JSONObject metaData = contentJson.getJSONObject("metaData");
		
		// 加上V标信息
		JSONObject author = contentJson.getJSONObject("author");
		// 设置头像
		vo.setFromIcon(author != null ? UserUtil.getGravatar(author.getLongValue("passportId")) : "");
		// With a null author the ternary boxes to a null fromId, which makes installDaRenInfo keep
		// its defaults.
		vo.setFromId(author != null ? author.getLongValue("passportId") : null);
		vo.setFromRank(author != null ? author.getString("summary") : null);
		
		if(author != null){// 设置创作者昵称
			long fromId = author.getLongValue("passportId");
			// The nickname is taken from the user cache first. On a miss it comes from the user
			// center and is written back, so the next call is served from the cache.
			if(UserRedis.hasUserInfo(author.getLongValue("passportId"), "nickName")){
				vo.setFromName(UserRedis.hgetUserInfoByItem(author.getLongValue("passportId"), "nickName"));
			} else {
				JSONObject result = userInfoFromUC.getbatchUserInfo(Arrays.asList(author.getLongValue("passportId")));
				if(result != null && CollectionUtils.isNotEmpty(result.getJSONArray("accounts"))){
					JSONObject userInfo = result.getJSONArray("accounts").getJSONObject(0);
					vo.setFromName(userInfo.getString("nickName"));
					UserRedis.hsetUserInfo(author.getLongValue("passportId"), "nickName", userInfo.getString("nickName"));
				}
			}
			installCount(vo, fromId);
		}
		
		installDaRenInfo(vo, author);
		// The displayed count is the real count plus the fake count, for example agreeCount 1200 +
		// fakeAgreeCount 300 gives 1500 before it is formatted by getCountString.
		vo.setLikeCount(actionCount != null ? NumberUtils.getCountString(actionCount.getLongValue("agreeCount") + actionCount.getLongValue("fakeAgreeCount")) : "0");
		vo.setCollectCount(actionCount != null ? NumberUtils.getCountString(actionCount.getLongValue("collectCount") + actionCount.getLongValue("fakeCollectCount")) : "0");
		installCommentInfo(contentJson, vo, babyType);
		

		
		JSONArray coverImages = contentJson.getJSONArray("coverImages");
		if(CollectionUtils.isNotEmpty(coverImages)){
			// Each cover is resized to width 750 with height 0, and only the first 9 are kept, so
			// 12 covers give 9 urls.
			List<String> urls = coverImages.stream().map(item -> ImageUtil.reSize(((JSONObject) item).getString("url"), 750, 0)).collect(Collectors.toList());
			vo.setImages(urls.size() > 9 ? urls.subList(0, 9) : urls);
		}
		
		
		
		if(metaData != null){
			vo.setTopicArr(buildTopicOfContentDetail(metaData));
			vo.setLocation(metaData.getString("location"));
		}
		
		installVideoInfo(contentJson, vo, babyType, metaData);
		
		log.info("contentId0 = {}, view = {}", contentJson.getString("id"), JSON.toJSONString(contentJson));
		// The body is "view" when it is not blank. Otherwise it falls back by type: answerContent
		// for 3, text for 2, and the parsed summary for 1, 4 and 10. Other types keep "".
		String content = contentJson.getString("view") == null ? "" : contentJson.getString("view");
		
		log.info("contentId22 = {}, view = {}", contentJson.getString("id"), content);
		if(StringUtils.isBlank(content)){
			if(babyType == 3 && metaData != null){ // 问答
				content = metaData.getString("answerContent") == null ? "" :  metaData.getString("answerContent");
				log.info("contentId22 = {}, answerContent = {}", contentJson.getString("id"), content);
			} else if(babyType == 2 && metaData != null){ // 帖子
				content =  metaData.getString("text") == null ? "" :  metaData.getString("text");
				log.info("contentId22 = {}, articleContent = {}", contentJson.getString("id"), content);
			} else if(babyType == 4 || babyType == 10 || babyType == 1){ // 视频
				content = HtmlUtils.parseTextWithNewLine(contentJson.getString("summary"));
				log.info("contentId22 = {}, videoContent = {}", contentJson.getString("id"), content);
			}
		}
		
		vo.setContent(content);
		// A literal "N/A" title is shown as an empty title.
		vo.setTitle("N/A".equals(contentJson.getString("title")) ? "" : contentJson.getString("title"));
		vo.setContentType(babyType);
		vo.setContentId(contentJson.getString("id"));
		
		vo.setSourceId(contentJson.getString("referId"));
		
		Date publishTime = DateUtils.parse(contentJson.getString("createdAt"));
		// The publish time is null when DateUtils.parse returns null for createdAt.
		vo.setPublishTime(publishTime != null ? publishTime.getTime() : null);
		vo.setSocialType(SocialTypeEnum.getSocialTypeByBabyType(babyType));
		
		// The content id is passed as the sourceId argument, but the follow state depends only on
		// the viewer and the author id.
		boolean hadFollow = hadFollow(contentJson.getString("referId"), passportId, SocialTypeEnum.getSocialTypeByBabyType(babyType), vo.getFromId());
		vo.setHadFollow(hadFollow);
		vo.setStatus(StatusEnum.STATUS_NORMAL.getStatus());
		log.info("contentId2 = {}, content = {}", contentJson.getString("id"), content);
		return vo;
	}

	/**
	 * Fills only the viewer-dependent fields, hadLike, hadCollect and hadFollow, on the given VO
	 * and returns that same object. This lets a cached static VO be personalised per call.
	 * vo.getSourceId() and vo.getContentType() must already be set by the static builder.
	 */
	public ContentDetailVO buildContentDetailVOWithDynamic(Long passportId, ContentDetailVO vo) {

		List<JSONObject> articleInfoArr = new ArrayList();
		try{
			JSONObject jo = new JSONObject();
			// A non-numeric sourceId leaves the request list empty, but the social call still
			// runs.
			jo.put("sourceId", Long.valueOf(vo.getSourceId()));
			jo.put("sourceType", SocialTypeEnum.getSocialTypeByBabyType(vo.getContentType()));
			jo.put("siteId", 1);
			articleInfoArr.add(jo);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		JSONArray actionArr = passportId != null && passportId > 0 ? socialApi.listActionData(passportId,articleInfoArr) : new JSONArray();
		JSONObject action = CollectionUtils.isEmpty(actionArr) ? null : (JSONObject) actionArr.get(0);

		vo.setHadLike(action != null ? action.getBooleanValue("isAgree") : false);
		vo.setHadCollect(action != null ?action.getBooleanValue("isCollect") : false);

		boolean hadFollow = hadFollow(vo.getSourceId(), passportId, SocialTypeEnum.getSocialTypeByBabyType(vo.getContentType()), vo.getFromId());
		vo.setHadFollow(hadFollow);

		log.info("buildContentDetailVOWithDynamic::vo = {}",JSONObject.toJSONString(vo));
		return vo;
	}

	/**
	 * Builds every field that does not depend on the viewer, so the result can be cached and
	 * shared. The steps run in this order: counts, author, talent badge, comments, images, topics,
	 * video, body text, then ids and time. contentDetailReq.getContentType() must be non-null,
	 * because it is unboxed in the numeric type comparisons. It returns null only for null content
	 * JSON.
	 */
	public ContentDetailVO buildContentDetailVOWithStatic(JSONObject contentJson,  ContentDetailReq contentDetailReq) {

		if(Objects.isNull(contentJson)){
			return null;
		}

		ContentDetailVO vo = new ContentDetailVO();
		vo.setBiz(contentJson.getString("biz"));
		vo.setSite(contentJson.getString("site"));
		Integer babyContentType = contentDetailReq.getContentType();

		installActionInfo(contentJson, vo, babyContentType);

		// 加上V标信息
		JSONObject author = contentJson.getJSONObject("author");
		// Author fields are left unset when there is no author, so fromId stays null and
		// installDaRenInfo keeps its defaults.
		if(author != null){// 设置创作者昵称
			long fromId = author.getLongValue("passportId");

			vo.setFromIcon(UserUtil.getGravatar(fromId));
			vo.setFromRank(author.getString("summary"));
			vo.setFromId(fromId);

			installUserNickName(vo,fromId);
			installCount(vo, fromId);
		}

		installDaRenInfo(vo, author);
		installCommentInfo(contentJson, vo, babyContentType);

		JSONArray coverImages = contentJson.getJSONArray("coverImages");
		if(CollectionUtils.isNotEmpty(coverImages)){
			List<String> urls = coverImages.stream().map(item -> ImageUtil.reSize(((JSONObject) item).getString("url"), 750, 0)).collect(Collectors.toList());
			vo.setImages(urls.size() > 9 ? urls.subList(0, 9) : urls);
		}
		
		
		JSONObject metaData = contentJson.getJSONObject("metaData");
		if(metaData != null){
			vo.setTopicArr(buildTopicOfContentDetail(metaData));
			vo.setLocation(metaData.getString("location"));

			Integer videoType = metaData.getInteger("videoType");
			Integer noteSource = metaData.getInteger("noteSource");//笔记来源,根据此参数区分短视频与笔记
			// Short videos (videoType 2) and notes (noteSource 1) replace the topics taken from
			// metaData.topics with themes fetched by metaData.topicIds.
			if((Objects.nonNull(videoType) && videoType == 2) ||( Objects.nonNull(noteSource) && noteSource == 1)){
				vo.setTopicArr(buildShortVideoTopicArr(metaData));
			}

		}
		
		installVideoInfo(contentJson, vo, babyContentType, metaData);
		
		// Runs after installVideoInfo, but the two steps touch different fields, so their order
		// does not matter.
		installContentDetailContent(vo, contentJson, babyContentType, metaData);

		vo.setTitle("N/A".equals(contentJson.getString("title")) ? "" : contentJson.getString("title"));
		vo.setContentType(babyContentType);
		vo.setContentId(contentJson.getString("id"));
		vo.setSourceId(contentJson.getString("referId"));
		
		Date publishTime = DateUtils.parse(contentJson.getString("createdAt"));
		vo.setPublishTime(publishTime != null ? publishTime.getTime() : null);
		vo.setSocialType(SocialTypeEnum.getSocialTypeByBabyType(babyContentType));
		
		vo.setStatus(StatusEnum.STATUS_NORMAL.getStatus());

		log.info("buildContentDetailVOWithStatic::vo = {}",JSONObject.toJSONString(vo));
		return vo;
	}

	/**
	 * Converts metaData.topicIds to strings, for example [12, 34] becomes ["12", "34"], and
	 * fetches those themes in one batch call. It returns an empty list when no ids are present.
	 */
	private List<ContentDetailVO.TopicVO> buildShortVideoTopicArr(JSONObject metaData){

		JSONArray  topicIds = metaData.getJSONArray("topicIds");
		if(Objects.isNull(topicIds) || topicIds.isEmpty()){
			return Collections.EMPTY_LIST;
		}

		List<String> list  = topicIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());

		JSONArray jsonArray = topicApi.getBatchThemes(list);

		// The non-null filter runs after the mapping, so a theme whose code is not 0, or has no
		// "theme", is left out of the result.
		List<ContentDetailVO.TopicVO> topicVOs = jsonArray.stream().map( item ->{

			JSONObject event = (JSONObject)item;

			if(Objects.isNull(event) || !event.containsKey("code") || event.getIntValue("code") != 0 || !event.containsKey("theme")){
				return null;
			}
			JSONObject theme = event.getJSONObject("theme");
			if(Objects.isNull(theme)){
				return null;
			}
			ContentDetailVO.TopicVO topicVO = new ContentDetailVO.TopicVO();
			// The id comes from the theme's numeric id as text, and the title from its name.
			topicVO.setId(String.valueOf(theme.getLong("id")));
			topicVO.setTitle(theme.getString("name"));
			return topicVO;
		}).filter(Objects::nonNull).collect(Collectors.toList());

		return topicVOs;

	}

	/**
	 * Fills vo.content from "view" when it is not blank, otherwise from the type-specific
	 * fallback. For example, type 2 with a blank view and metaData.text "hi" gives "hi". Types
	 * other than 1, 2, 3, 4 and 10 with a blank view get "". Types 2 and 3 with null metaData keep
	 * the blank view value.
	 */
	private void installContentDetailContent(ContentDetailVO vo, JSONObject contentJson, Integer babyContentType, JSONObject metaData) {
		
		String content = contentJson.getString("view") == null ? "" : contentJson.getString("view");

		if(StringUtils.isBlank(content)){
			if(babyContentType == 3 && metaData != null){ // 问答
				content = metaData.getString("answerContent") == null ? "" :  metaData.getString("answerContent");
			} else if(babyContentType == 2 && metaData != null){ // 帖子
				content =  metaData.getString("text") == null ? "" :  metaData.getString("text");
			} else if(babyContentType == 4 || babyContentType == 10 || babyContentType == 1){ // 视频
				content = HtmlUtils.parseTextWithNewLine(contentJson.getString("summary"));
			}
		}
		
		vo.setContent(content);
	}

	private void installVideoInfo(JSONObject contentJson, ContentDetailVO vo, Integer babyContentType, JSONObject metaData) {
		// Only types 4 and 10 get a video block. Other types leave vo.video unset.
		if (babyContentType == 4 || babyContentType == 10) {
			ContentDetailVO.VideoVO videoVO = new ContentDetailVO.VideoVO();
			if (metaData != null) {
				// viewNum is stored both as a formatted string and as a raw int, and a missing
				// value reads as 0.
				videoVO.setViewCount(NumberUtils.getCountString(metaData.getIntValue("viewNum")));
				videoVO.setViewCountNum(metaData.getIntValue("viewNum"));

				Integer videoType = metaData.getInteger("videoType");
				// A missing videoType defaults to 1.
				videoVO.setVideoType(videoType == null ? 1 : videoType);
			}

			JSONArray videoStoreInfos = contentJson.getJSONArray("videoStoreInfos");
			if (CollectionUtils.isNotEmpty(videoStoreInfos)) {
				// Entries whose url is exactly "" are dropped, and entries with no url key are
				// kept. The kept list is turned back into a JSONArray by parsing its string form.
				List url = videoStoreInfos.stream().filter(videoInfo ->!"".equals(((JSONObject) videoInfo).getString("url"))).collect(Collectors.toList());
				videoVO.setVideoStoreInfos(JSONArray.parseArray(url.toString()));
			}
			vo.setVideo(videoVO);
		}
	}

	private void installCommentInfo(JSONObject contentJson, ContentDetailVO vo, Integer babyContentType) {
		// A missing or non-numeric referId has no comment url, so it shows "0".
		if(!NumberUtil.isLong(contentJson.getString("referId"))){
			vo.setCommentCount("0");
			return;
		}
		// The comment url is built from the numeric referId and the content type, and the total is
		// read from the first comment record returned.
		String commentUrl = H5Utils.getCommentUrl(Long.valueOf(contentJson.getString("referId")), babyContentType);
		JSONArray comments = commentApi.findComment(commentUrl);
		if(CollectionUtils.isNotEmpty(comments)){
			JSONObject comment = comments.getJSONObject(0);
			Integer total = (Integer)comment.get("total");
			// Both a missing total and an empty result show "0".
			if(total != null){
				vo.setCommentCount(NumberUtils.getCountString(total));
			} else {
				vo.setCommentCount("0");
			}
		} else {
			vo.setCommentCount("0");
		}
	}

	/**
	 * Sets only the like and collect totals, each the real plus the fake count, from the "article"
	 * object of the first wrapper. Missing data shows "0". The viewer's own flags are left to
	 * buildContentDetailVOWithDynamic.
	 */
	private void installActionInfo(JSONObject contentJson, ContentDetailVO vo, Integer babyContentType) {
		List<JSONObject> articleInfoArr = new ArrayList<JSONObject>();
		
		try{
            JSONObject jo = new JSONObject();
            jo.put("sourceId", Long.valueOf(contentJson.getString("referId")));
            jo.put("sourceType", SocialTypeEnum.getSocialTypeByBabyType(babyContentType));
            jo.put("siteId", 1);
            articleInfoArr.add(jo);
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
		
		// 获取互动信息
		JSONArray actionCountArr = socialApi.listActionCountData(articleInfoArr);
		JSONObject actionCountWarpper = CollectionUtils.isEmpty(actionCountArr) ? null : (JSONObject) actionCountArr.get(0);
		JSONObject actionCount = actionCountWarpper != null ? actionCountWarpper.getJSONObject("article") : null;
		
		vo.setLikeCount(actionCount != null ? NumberUtils.getCountString(actionCount.getLongValue("agreeCount") + actionCount.getLongValue("fakeAgreeCount")) : "0");
		vo.setCollectCount(actionCount != null ? NumberUtils.getCountString(actionCount.getLongValue("collectCount") + actionCount.getLongValue("fakeCollectCount")) : "0");
	}

	/**
	 * Badge fields start at -1 or "" and are overwritten only when the talent service returns an
	 * entry matching vo.getFromId(). If several entries match, the last one wins. Both author and
	 * fromId must be non-null for the lookup to run.
	 */
	private void installDaRenInfo(ContentDetailVO vo, JSONObject author) {
		vo.setAgencyLevel(-1);
		vo.setAgencyDesc("");
		vo.setInsiderFlag(-1);
		vo.setTalentName("");
		vo.setLogoUrl("");
		
		if (author != null && vo.getFromId() != null) {
			List<Long> passports = new ArrayList<>();
			passports.add(vo.getFromId());
			
			List<TalentVO> talents = pgcApi.getTalentByPassportIds(passports);
			if (talents != null && !talents.isEmpty()) {
				for (TalentVO talentVO : talents) {
					if (vo.getFromId() == talentVO.getPassportId()) {
						vo.setAgencyLevel(talentVO.getAgencyLevel());
						vo.setAgencyDesc(StringUtils.isBlank(talentVO.getAgencyDesc()) ? "" : talentVO.getAgencyDesc());
						vo.setInsiderFlag(talentVO.getInsiderFlag());
						vo.setTalentName(talentVO.getTalentName());
						vo.setLogoUrl(talentVO.getLogoUrl());
					}
				}
			}
		}
	}

	/**
	 * The nickname is served from the user cache. On a miss it is fetched through a single-id
	 * batch call and cached. When no account comes back, fromName is left unchanged.
	 */
	public void installUserNickName(ContentDetailVO vo, long fromId) {
		if(UserRedis.hasUserInfo(fromId, "nickName")){
			vo.setFromName(UserRedis.hgetUserInfoByItem(fromId, "nickName"));
		}else {
			JSONObject result = userInfoFromUC.getbatchUserInfo(Arrays.asList(fromId));
			if(result != null && CollectionUtils.isNotEmpty(result.getJSONArray("accounts"))){
				JSONObject userInfo = result.getJSONArray("accounts").getJSONObject(0);
				String nickName = userInfo.getString("nickName");
				vo.setFromName(nickName);
				UserRedis.hsetUserInfo(fromId, "nickName", nickName);
			}
		}
	}

	/**
	 * Shows the author's content total and like total, each the real value from its cached getter
	 * plus a fake value read from the cache. A missing fake value counts as 0, for example 80 real
	 * plus 20 fake shows as 100.
	 */
	private void installCount(ContentDetailVO vo, long fromId){
		// *** 设置发帖总数 **********************************************************************************
		String userFakeContentCountKey = UserRedis.getUserFakeContentCountKey(fromId);// 用户假数据发帖总数 key
		Long fakeContent = (Long) RedisClient.get(userFakeContentCountKey);
		fakeContent = fakeContent == null ? 0L : fakeContent;
		// 用户真实的发帖总数
		Long contentCount = getContentCountCache(fromId);
		vo.setFromContentCount(NumberUtils.getCountString(contentCount + fakeContent));

		// *** 设置获赞总数 ***********************************************************************************
		String userFakeLikedCountKey = UserRedis.getUserFakeLikedCountKey(fromId);// 用户假数据赞数量 key
		Long fakeLikedContent = (Long) RedisClient.get(userFakeLikedCountKey);
		fakeLikedContent = fakeLikedContent == null ? 0L : fakeLikedContent;
		// 用户真实的赞数量
		Long likedCountCache = getLikedCountCache(fromId);
		vo.setFromGainLikeCount(NumberUtils.getCountString(likedCountCache + fakeLikedContent));

	}

	/**
	 * 获取该用户真实的发帖量，优先从缓存中拿，若没有则从personalListApi获取，并将获取到的值存入缓存
	 * @param fromId		该用户的passportId
	 * @return				该用户发帖总数
	 */
	private Long getContentCountCache(long fromId){
		String userContentCountKey = UserRedis.getUserContentCountKey(fromId);
		Long contentCount = (Long) RedisClient.get(userContentCountKey);
		if (Objects.isNull(contentCount)){
			Map<String, Object> sort = new HashMap<>();
			sort.put("sortBy", "createdAt");
			sort.put("asc", false);
			// Only "total" is read. A page size of 1 keeps the response small, and the sort has no
			// effect on the count.
			JSONObject json = personalListApi.authorRecall(1, 1, sort, null, Arrays.asList(fromId), true);
			if (Objects.nonNull(json)){
				contentCount = json.getLongValue("total");
			}
			contentCount = Objects.isNull(contentCount) ? 0L : contentCount;
			// The key is written only on a cache miss, so it expires and is fetched again. A
			// missing total is stored as 0.
			RedisClient.setMin(userContentCountKey, contentCount, 6);
		}
		return contentCount;
	}

	/**
	 * 获取该用户真实的获赞数，优先从缓存中拿，若没有则从socialApi中获取，并将获取到的值存入缓存
	 * @param fromId		该用户的passportId
	 * @return				该用户的获赞数
	 */
	private Long getLikedCountCache(long fromId){
		String userLikedCountKey = UserRedis.getUserLikedCountKey(fromId);
		Long likeCount = (Long) RedisClient.get(userLikedCountKey);
		if(Objects.isNull(likeCount)){
			JSONObject socialNum = socialApi.getSocialNum(Arrays.asList(fromId));
			if (socialNum != null){
				// The response is keyed by the passport id as a string, and praiseCollectNum is
				// taken as the like total.
				JSONObject userNum = socialNum.getJSONObject(String.valueOf(fromId));
				if (Objects.nonNull(userNum)){
					likeCount = userNum.getLongValue("praiseCollectNum");
				}
			}
			likeCount = Objects.isNull(likeCount) ? 0L : likeCount;
			// As with the content count, the key is written only on a cache miss, and a missing
			// count is stored as 0.
			RedisClient.setMin(userLikedCountKey, likeCount, 6);
		}
		return likeCount;
	}

	/**
	 * Statuses 1 (following) and 3 (mutual) count as followed. Statuses 0 and 2 do not.
	 */
	public boolean hadFollow(String sourceId, Long passportId, int socialType, Long authId) {
		int focusStatus = getFocusStatus(sourceId, passportId, socialType, authId);
		return focusStatus == 1 || focusStatus == 3 ;
	}

	private int getFocusStatus(String sourceId, Long passportId, int socialType, Long authId) {
		JSONArray hadParams = new JSONArray();
		JSONObject actionParams = new JSONObject();
		actionParams.put("sourceId", sourceId);
		actionParams.put("sourceType", socialType);
		actionParams.put("siteId", "1");
		hadParams.add(actionParams);
		
		// The focus lookup is skipped, leaving status 0, when passportId is null or authId is null
		// or not positive.
		JSONObject focusData = passportId != null && authId != null && authId > 0 ? socialApi.getFocusData(passportId,String.valueOf(authId)) : null;
		int focusStatus = 0;
		
		if (focusData != null) {
			// The status is read from the entry keyed by the author id, and a missing entry reads
			// as 0.
			focusStatus = focusData.getIntValue(String.valueOf(authId)); // 关注状态，0=未关注；1=已关注；2=被你关注；3=互相关注
		}
		return focusStatus;
	}
	
	/**
	 * 构造获取内容详情页话题数据
	 * @param metaData 元数据
	 * @return
	 */
	public List<ContentDetailVO.TopicVO> buildTopicOfContentDetail(JSONObject metaData) {
		if(metaData == null)
			return Collections.EMPTY_LIST;
		JSONArray topics = metaData.getJSONArray("topics");
		if (CollectionUtils.isEmpty(topics))
			return Collections.EMPTY_LIST;
		// Every topic is mapped with no null filtering, so each entry in metaData.topics yields
		// one TopicVO carrying its id and name.
		return topics.stream().map(item -> {
			JSONObject originTopic = (JSONObject)item;
			ContentDetailVO.TopicVO topicVO = new ContentDetailVO.TopicVO();
			topicVO.setId(originTopic.getString("id"));
			topicVO.setTitle(originTopic.getString("name"));
			return topicVO;
		}).collect(Collectors.toList());
	}
	
	/**
	 * An empty or null array gives "", and a single image gives its url. With several images, the
	 * first whose desc is "bigImage" wins, otherwise the first image is used. For example, [thumb,
	 * bigImage, thumb] yields the second url.
	 */
	public String parseCoverImage(JSONArray images) {
		if (CollectionUtils.isEmpty(images)) {
			return "";
		}
		if (images.size() == 1) {
			JSONObject imageJson = (JSONObject)images.get(0);
			return imageJson.getString("url");
		}
		String image = null;
		for (Object imageItem : images) {
			JSONObject imageJson = (JSONObject)imageItem;
			if ("bigImage".equals(imageJson.getString("desc"))) {
				image = imageJson.getString("url");
				break;
			}
		}
		if (image == null) {
			JSONObject imageJson = (JSONObject)images.get(0);
			return imageJson.getString("url");
		}
		return image;
	}

	/**
	 * Builds one ContentVO per content item, then enriches the whole list in one pass through
	 * installContent using batched social, user and talent calls. userId must be non-null, because
	 * installContent takes a primitive long. A null array gives an empty list.
	 */
	public List<ContentVO> buildContentList(JSONArray array, Long userId) {
		if (array == null) {
			return new ArrayList();
		}
		List<ContentVO> list = new ArrayList();
		List<JSONObject> actionParams = new ArrayList<JSONObject>();
		List<Long> users = new ArrayList<Long>();
		
		
		// Avatars are fetched in one batch for all items. Items without an author contribute id 0.
		List<Long> passportIds = parseAuthorIdsFromContent(array);
		Map<Long,String> gravatarMap =UserUtil.getGravatars(passportIds);
		
		
		for (Object item : array) {
			JSONObject content = (JSONObject)item;
			ContentVO vo = new ContentVO();
			
			vo.setContentId(content.getString("id"));
			
			JSONObject metaData = content.getJSONObject("metaData");
			JSONObject statData = content.getJSONObject("statData");
			String contentStr = parseContent(content);
			vo.setContent(contentStr);
			
			ContentTypeEnum contentType = ContentTypeEnum.getSourceByName(content.getString("contentType"));
			// Video content (value 4) becomes type 4 when videoType is 1 and type 10 otherwise.
			// With null metaData it stays 4. An unknown contentType becomes 1.
			if (contentType != null && contentType.getValue() == 4 && metaData != null) {
				Integer videoType = metaData.getInteger("videoType");
				vo.setContentType(videoType != null && videoType.intValue() == 1 ? 4 : 10);
			} else {
				vo.setContentType(contentType != null ? contentType.getValue() : 1);
			}

			String coverImage = this.parseCoverImage(content.getJSONArray("coverImages"));
			
			vo.setImage(ImageUtil.reSize(coverImage, 700, 0));
			vo.setTitle("N/A".equals(content.getString("title")) ? "" : content.getString("title"));
			vo.setUrl(H5Utils.getWapUrl(vo.getContentType(), vo.getContentId(), content.getString("site"), content.getString("biz"), content.getString("referId"), null));

			// 加上V标信息
			JSONObject author = content.getJSONObject("author");
			vo.setFromId(author != null ? author.getLongValue("passportId") : 0);
			// 设置创作者昵称
			if (author != null && UserRedis.hasUserInfo(author.getLongValue("passportId"), "nickName")) {
				vo.setFromName( author != null ? UserRedis.hgetUserInfoByItem(author.getLongValue("passportId"), "nickName") : "");
			} else if(author != null){
				users.add(author.getLongValue("passportId"));
			}
			
			vo.setFromRank(author != null ? author.getString("summary") : null);
			vo.setFromIcon(author != null ? gravatarMap.get(author.getLongValue("passportId")) : "");

			vo.setSourceId(content.getString("referId"));
			vo.setBusinessType(1);// 业务类型
			
			insertStatData(vo, metaData, statData);
			
			vo.setSite(content.getString("site"));
			vo.setBiz(content.getString("biz"));
			// Without a known content type, the social type defaults to TOPIC.
			vo.setSocialType(contentType != null ? SocialTypeEnum.getSocialTypeByBabyType(contentType.getValue()) : SocialTypeEnum.TOPIC.getSocialValue());
			
			// A question with a blank title is dropped here, after its author may already have
			// been added to users, and before an action param is made for it.
			if (3 == vo.getContentType() && StringUtils.isBlank(vo.getTitle())) {
				continue;
			}
			list.add(vo);
			// An action param is added only for kept items whose sourceId parses as a long. A null
			// or non-numeric id is caught and skipped.
			try{
                JSONObject jo = new JSONObject();
                jo.put("sourceId", Long.valueOf(vo.getSourceId()));
                jo.put("sourceType", vo.getSocialType());
                jo.put("siteId", 1);
                actionParams.add(jo);
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
		}
		installContent(list, actionParams, userId, users);
		
		return list;
	}

	/**
	 * Each displayed count is the metaData value plus the statData value, and a missing object
	 * counts as 0. For example, agreeCount 10 + 5 shows as 15.
	 */
	private void insertStatData(ContentVO vo, JSONObject metaData, JSONObject statData) {
		long agreeCountM = 0;
		long pvTotalM = 0;
		long cmtCountM = 0;
		if (metaData != null) {
			agreeCountM = metaData.getLongValue("agreeCount");
			pvTotalM = metaData.getLongValue("pvTotal");
			cmtCountM = metaData.getLongValue("cmtCount");
		}
		long agreeCountS = 0;
		long pvTotalS = 0;
		long cmtCountS = 0;
		if (statData != null) {
			agreeCountS = statData.getLongValue("agreeCount");
			pvTotalS = statData.getLongValue("pvTotal");
			cmtCountS = statData.getLongValue("cmtCount");
		}
		
		vo.setLikeCount(NumberUtils.getCountString(agreeCountM + agreeCountS));
		vo.setViewCount(NumberUtils.getCountString(pvTotalM + pvTotalS));
		vo.setCommentCount(NumberUtils.getCountString(cmtCountM + cmtCountS));
	}

	/**
	 * Same summing as the ContentVO overload, with int arithmetic and two extra counts, collect
	 * and share. It also stores the raw like and collect sums as numbers.
	 */
	public void insertStatData(FollowVO vo, JSONObject metaData, JSONObject statData) {
		int agreeCountM = 0;
		int collectCountM = 0;
		int shareCountM = 0;
		int cmtCountM = 0;
		if (metaData != null) {
			agreeCountM = metaData.getIntValue("agreeCount");
			collectCountM = metaData.getIntValue("collectCount");
			shareCountM = metaData.getIntValue("shareCount");
			cmtCountM = metaData.getIntValue("cmtCount");
		}
		int agreeCountS = 0;
		int collectCountS = 0;
		int shareCountS = 0;
		int cmtCountS = 0;
		if (statData != null) {
			agreeCountS = statData.getIntValue("agreeCount");
			collectCountS = statData.getIntValue("collectCount");
			shareCountS = statData.getIntValue("shareCount");
			cmtCountS = statData.getIntValue("cmtCount");
		}
		
		
		vo.setLikeCount(NumberUtils.getCountString(agreeCountM + agreeCountS)); // 点赞数
		vo.setLikeCountNum(agreeCountM + agreeCountS);
		vo.setCollectCount(NumberUtils.getCountString(collectCountM + collectCountS)); // 收藏数
		vo.setCollectCountNum(collectCountM + collectCountS);
		vo.setShareCount(NumberUtils.getCountString(shareCountM + shareCountS)); // 转发数
		vo.setCommentCount(NumberUtils.getCountString(cmtCountM + cmtCountS)); // 评论数
	}

	/**
	 * Picks a plain-text body by content type: answer text for 3, view or summary for 1, post text
	 * for 2, and summary for 4 and 10. A blank result falls back to "view". The final parseText is
	 * applied to every path, so type 3 answer text is parsed twice.
	 */
	public String parseContent(JSONObject content) {
		JSONObject metaData = content.getJSONObject("metaData");
		int contentType = ContentTypeEnum.getTypeByName(content.getString("contentType"));
		String contentStr = null;
		if (contentType == 3) {// 问答类型
			contentStr = HtmlUtils.parseText(metaData.getString("answerContent"));
		} else if (contentType == 1) {// 文章类型
			contentStr = content.getString("view") == null ? "" : content.getString("view");
			if (StringUtils.isBlank(contentStr)) {
				contentStr = HtmlUtils.parseTextWithNewLine(content.getString("summary"));
			}
		} else if (contentType == 2) {// 帖子类型
			contentStr = metaData.getString("text") == null ? "" : metaData.getString("text");
		} else if (contentType == 4 || contentType == 10) { // 视频
			contentStr = HtmlUtils.parseTextWithNewLine(content.getString("summary"));
		}
		if (StringUtils.isBlank(contentStr)) {
			contentStr = content.getString("view") == null ? "" : content.getString("view");
		}
		contentStr = HtmlUtils.parseText(contentStr);
		return contentStr;
	}

	/**
	 * Adds like flags, batched nicknames and talent badges to the list in place. Action data is
	 * queried only for a positive passportId, and user info only when users is non-empty.
	 */
	public void installContent(List<ContentVO> list, List<JSONObject> actionParams, long passportId, List<Long> users ){
		
		Map<Long, Object> sourceIdMap = actionParams != null && passportId > 0 ? this.findArticleActionDataMap(actionParams,passportId) : new HashMap<>();
		
		// 查询用户信息
		JSONObject usersBatch = users.size() > 0 ? userInfoFromUC.getbatchUserInfo(users) : new JSONObject();
		JSONArray userArray = usersBatch.getJSONArray("accounts");
		
		Map<Long, JSONObject>  userMap = new HashMap<Long, JSONObject>();
		if(CollectionUtils.isNotEmpty(userArray)){
			// Accounts are keyed by userId, and a later duplicate replaces an earlier one.
			userMap = userArray.stream().collect(Collectors.toMap(item -> ((JSONObject)item).getLongValue("userId"), item -> (JSONObject) item, (key1, key2) -> key2));
		}
		
		List<Long> fromIds = new ArrayList<Long>();
		for(ContentVO vo : list){
			// A non-numeric sourceId gets no action data, so hadLike is false.
			JSONObject actionDataItem = NumberUtil.isLong(vo.getSourceId()) ? (JSONObject)sourceIdMap.get(Long.valueOf(vo.getSourceId())) : null;
			vo.setHadLike(actionDataItem != null ? actionDataItem.getBooleanValue("isAgree") : false);
			JSONObject userInfo = userMap.get(vo.getFromId());
			if(userInfo != null){
				vo.setFromName(userInfo.getString("nickName"));
				// Fetched nicknames are written back to the user cache so later lists can skip the
				// batch call.
				UserRedis.hsetUserInfo(vo.getFromId(), "nickName", userInfo.getString("nickName"));
			}
			
			// fromIds keeps one entry per item, including repeats and 0 for items without an
			// author.
			fromIds.add(vo.getFromId());
			vo.setAgencyLevel(-1);
			vo.setAgencyDesc("");
			vo.setInsiderFlag(-1);
			vo.setLogoUrl("");
			vo.setTalentName("");
		}
		
		
		
		
		List<TalentVO> talents = pgcApi.getTalentByPassportIds(fromIds);
		// When no talents come back, every item keeps the -1 and "" defaults set in the loop
		// above.
		if(talents == null || talents.isEmpty())
			return;

		for (ContentVO vo : list) {
			for (TalentVO talentVO : talents) {
				if(talents != null && talentVO.getPassportId() == vo.getFromId()){
					vo.setAgencyLevel(talentVO.getAgencyLevel());
					vo.setAgencyDesc(StringUtils.isBlank(talentVO.getAgencyDesc()) ? "" : talentVO.getAgencyDesc());
					vo.setInsiderFlag(talentVO.getInsiderFlag());
					vo.setLogoUrl(talentVO.getLogoUrl());
					vo.setTalentName(talentVO.getTalentName());
				}
			}
		}
	}

	/**
	 * Returns one id per item in array order, with 0 when an item has no author.
	 */
	private List<Long> parseAuthorIdsFromContent(JSONArray array) {
		return array.stream().map(item -> {
			JSONObject author = ((JSONObject)item).getJSONObject("author");
			return author == null ? 0 : author.getLongValue("passportId");
		}).collect(Collectors.toList());
	}

	/**
	 * Maps each action record to its articleParam.sourceId, dropping records that have no
	 * articleParam. When two records share an id, the later one wins. A null or empty response
	 * gives an empty map.
	 */
	public Map<Long,Object> findArticleActionDataMap(List<JSONObject> articleInfoArr,long passportId) {
		JSONArray actionArr = articleInfoArr != null ? socialApi.listActionData(passportId,articleInfoArr) : null;
		if(CollectionUtils.isEmpty(actionArr)){
			return new HashMap<Long,Object>();
		}
		
		Map<Long,Object> sourceIdMap = actionArr.stream().filter(item -> {
                     JSONObject itemJson = ((JSONObject)item);
                     JSONObject articleParam = itemJson.getJSONObject("articleParam");
                     return articleParam != null;
                })
				.collect(Collectors.toMap(item -> {
					JSONObject itemJson = ((JSONObject)item);
					JSONObject articleParam = itemJson.getJSONObject("articleParam");
					return articleParam != null ? articleParam.getLongValue("sourceId") : 0;
				}, (item) -> item, (key1, key2) -> key2));
		return sourceIdMap;
	}
	
	/**
	 * 假数据
	 * @param contentId
	 * @param viewNum
	 * @return
	 * @throws Exception
	 */
	public JSONObject videoContentFakeData(String contentId, Long viewNum) throws Exception{
		// Sends a PATCH that sets metaData.viewNum and onShelve true for the given id, with JSON
		// content type and a Site header. The value 5 is passed to patchWithBody as its last
		// argument.
		String url = VIDEO_ADMIN_VIDEOS_URL;
		Map<String, String> headers = new HashMap<String, String>();  
		Map<String, Object> params = new HashMap<String, Object>();
		headers.put("Content-Type","application/json");
		headers.put("Site", "VallaVio");
		params.put("id", contentId);
		JSONObject metaData = new JSONObject();
		metaData.put("viewNum", viewNum);
		params.put("metaData", metaData);
		params.put("onShelve", true);
		
		HttpResult httpResult = HttpClient.patchWithBody(url, JSON.toJSONString(params), headers, 5);
		log.info("长视频观看数假数据::videoContentFakeData:: code = {}, content = {}", httpResult.statusCode, httpResult.content);
		JSONObject resp = new JSONObject();
		// Only an HTTP 200 body is parsed, and only its metaData is returned, which is null when
		// the body has none. Any other status returns an empty JSONObject.
		if(httpResult.statusCode == HttpStatus.OK.value()){
			String content = httpResult.content;
			resp = JSON.parseObject(content);
			JSONObject metaDataResp = resp.getJSONObject("metaData");
			resp = metaDataResp;
		}
		return resp;
	}

}
