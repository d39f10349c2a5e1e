-- Depreciation data (ids 2000-2999): org 3 with its book 3 in period 2026-12 and four cards depreciated up to
-- 2026-11: straight line (2201), double declining (2202), workload with December workload entered (2203) and
-- workload without (2204). Run the depreciation of book 3 (see README).
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (3, 'ORG03', 'Depot');
INSERT INTO t_fa_assetbook (fid, fnumber, fname, forgid, fdepreuseid, fdepresystemid, fbasecurrencyid, fstartperiodid, fcurperiodid, fperiodtypeid, fismainbook, fstatus) VALUES
(3, 'BK03', 'Depot book', 3, 1, 1, 1, 202501, 202612, 1, '1', 'C');
INSERT INTO t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetcatid, fassetname, fisbak, fbillstatus, frealaccountdate) VALUES
(2101, 'R2101', 2101, 3, 3, 'Depot hall', '0', 'C', '2026-01-01 00:00:00'),
(2102, 'R2102', 2102, 3, 5, 'Press', '0', 'C', '2026-01-01 00:00:00'),
(2103, 'R2103', 2103, 3, 6, 'Truck', '0', 'C', '2026-01-01 00:00:00'),
(2104, 'R2104', 2104, 3, 6, 'Van', '0', 'C', '2026-01-01 00:00:00');
INSERT INTO t_fa_card_fin (fid, fnumber, forg, fdepreuseid, fassetbookid, fperiodid, fbizperiodid, fendperiodid, fclearperiodid,
  fassetcatid, frealcardid, frealcardmasterid, fdepremethodid, fcurrencyid, foriginalval, faccumdepre, fdecval, fpreresidualval,
  fpreusingamount, fdepredamount, fmonthdepre, faddupyeardepre, fnetworth, fnetamount, fisneeddepre, fbillstatus, ffinaccountdate) VALUES
(2201, 'F2101', 3, 1, 3, 202601, 202611, 99999999, 0, 3, 2101, 2101, 1, 1, 12000, 1200, 0, 480, 120, 10, 120, 1200, 10800, 10800, '1', 'C', '2026-01-01 00:00:00'),
(2202, 'F2102', 3, 1, 3, 202601, 202611, 99999999, 0, 5, 2102, 2102, 2, 1, 6000, 1800, 0, 180, 60, 10, 150, 1800, 4200, 4200, '1', 'C', '2026-01-01 00:00:00'),
(2203, 'F2103', 3, 1, 3, 202601, 202611, 99999999, 0, 6, 2103, 2103, 5, 1, 10000, 2000, 0, 0, 100000, 20000, 200, 2000, 8000, 8000, '1', 'C', '2026-01-01 00:00:00'),
(2204, 'F2104', 3, 1, 3, 202601, 202611, 99999999, 0, 6, 2104, 2104, 5, 1, 5000, 500, 0, 0, 50000, 5000, 100, 500, 4500, 4500, '1', 'C', '2026-01-01 00:00:00');
INSERT INTO t_fa_workload (fid, forgid, fdepreuseid, fperiodid, frealcardid, fworkload, fbillstatus) VALUES
(2301, 3, 1, 202612, 2103, 1500, 'C');
-- the master-id upgrade of the five bill types has run
INSERT INTO t_fa_upgrade_masterid_log (fid, fbilltype, fbizstatus) VALUES
(2401, 'fa_change_dept', 'SUCCESS'), (2402, 'fa_clearbill', 'SUCCESS'), (2403, 'fa_asset_devalue', 'SUCCESS'),
(2404, 'fa_assetsplitbill', 'SUCCESS'), (2405, 'fa_card_fin', 'SUCCESS');
UPDATE t_fa_card_fin SET fbasecurrencyid = 1 WHERE forg = 3;
